/**
 * @title Read a JSON text
 * @tags json, parse, JsonUtil
 * Parses a JSON text and reads one of its fields.
 */
var json = JsonUtil.parse('{"name": "report", "rows": 3}');
json.get("rows").asInt()
