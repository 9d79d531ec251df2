// Names a workflow script or expression can use (compiler.context). Properties (workflow, system,
// iteration and node properties) are added by the editor from the workflow itself.

// ---- Everywhere (execution context)
/** The execution's logger: Logger.info("text {}", value). */
declare const Logger: any;
/** The workflow's configuration values. */
declare const Configs: any;
declare const StateUtil: StateUtil;
declare const InstantUtil: InstantUtil;
declare const LocalDateTimeUtil: LocalDateTimeUtil;
declare const LocalDateUtil: LocalDateUtil;
declare const DbUtil: DbUtil;
/** JSON helpers: JsonUtil.parse(text), JsonUtil.stringify(json), JsonUtil.newObject(), JsonUtil.newArray(), JsonUtil.toJson(value). */
declare const JsonUtil: any;
// Classes called by name: NumericUtil, GeneralDateUtil, LocalTimeUtil, HttpUtil, PropEnvironment,
// Math, StrictMath, System, File, InputStream, Instant, LocalTime, LocalDate, LocalDateTime, Duration,
// String, Boolean, Integer, Double, Short, Long, Float, List, ArrayList, JsonNode,
// Table, Row, Column (Tablesaw), HttpRequest, HttpRequestWithBody, HttpResponse, GetRequest, MultipartBody (Unirest).

// ---- Inside an iteration
declare const FileUtil: FileUtil;

// ---- Inside a node
declare const Context: CodeContext;
declare const Property: PropertyUtil;
declare const NodeInputReader: NodeInputReader;
