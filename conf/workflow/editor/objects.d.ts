// Script objects the JEXL engine gives to workflow scripts and expressions
// (com.draradex.workflow.engine.core.compiler.objects and compiler.context.CodeContext).
// Java types are named as the scripts see them; see context.d.ts for the names they are bound to.

/** Dates as Instant, in the workflow's time zone and date format (configs dateTimeZone, dateFormat). */
declare class InstantUtil {
    /** The date in the workflow's date format and time zone. */
    formatted(date: Instant): String;
    /** The date in a SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm". */
    format(date: Instant, format: String): String;
    format(date: Instant, format: String, timeZone: String): String;
    /** Reads a date text with a SimpleDateFormat pattern. */
    parse(dateStr: String, format: String): Instant;
    parse(dateStr: String, format: String, timeZone: String): Instant;
    getYear(date: Instant): Integer;
    getDayOfYear(date: Instant): Integer;
    getMonthName(date: Instant): String;
    getMonth(date: Instant): Integer;
    getDayOfWeek(date: Instant): String;
    getDayOfMonth(date: Instant): Integer;
    getHour(date: Instant): Integer;
    getMinute(date: Instant): Integer;
    getSecond(date: Instant): Integer;
    getNano(date: Instant): Integer;
}

/** Dates as LocalDateTime; format patterns are DateTimeFormatter patterns. */
declare class LocalDateTimeUtil {
    formatted(date: LocalDateTime): String;
    format(date: LocalDateTime, format: String): String;
    parse(dateStr: String, format: String): LocalDateTime;
    getYear(date: LocalDateTime): Integer;
    getDayOfYear(date: LocalDateTime): Integer;
    getMonthName(date: LocalDateTime): String;
    getMonth(date: LocalDateTime): Integer;
    getDayOfWeek(date: LocalDateTime): String;
    getDayOfMonth(date: LocalDateTime): Integer;
    getHour(date: LocalDateTime): Integer;
    getMinute(date: LocalDateTime): Integer;
    getSecond(date: LocalDateTime): Integer;
    getNano(date: LocalDateTime): Integer;
}

/** Dates as LocalDate; format patterns are DateTimeFormatter patterns ("yyyy-MM-dd"), null uses the workflow's format. */
declare class LocalDateUtil {
    parseDate(dateStr: String, format: String): LocalDate;
    getYear(date: LocalDate): Integer;
    getDayOfYear(date: LocalDate): Integer;
    /** Upper-case English month name, e.g. "JANUARY". */
    getMonthName(date: LocalDate): String;
    /** 1 to 12. */
    getMonth(date: LocalDate): Integer;
    getDayOfWeek(date: LocalDate): String;
    getDayOfMonth(date: LocalDate): Integer;
}

/** Static helpers, called on the class name. */
declare class LocalTimeUtil {
    /** ISO-8601 time text such as "10:15" or "10:15:30". */
    parseTime(timeString: String): LocalTime;
}

declare class GeneralDateUtil {
    /** Rewrites a date text from one pattern to another. */
    static convertFormat(dateStr: String, fromFormat: String, toFormat: String): String;
    /** Reads a date and refuses texts that do not match the pattern exactly. */
    static parseDateStrictly(dateStr: String, pattern: String): LocalDate;
}

declare class NumericUtil {
    /** Rounds half up. */
    static round(value: Double, places: Integer): Double;
    /** Rounds half up, away from zero. */
    static roundUp(value: Double, places: Integer): Double;
    /** Rounds half down, toward zero on an exact tie. */
    static roundDown(value: Double, places: Integer): Double;
}

/** HTTP requests (Unirest); finish a request with e.g. .asString() or .asJson(). */
declare class HttpUtil {
    static get(url: String): GetRequest;
    static options(url: String): HttpRequestWithBody;
    static post(url: String): HttpRequestWithBody;
    static delete(url: String): HttpRequestWithBody;
    static patch(url: String): HttpRequestWithBody;
    static put(url: String): HttpRequestWithBody;
}

/** Files of the current iteration; relative names are kept inside the iteration's folder. */
declare class FileUtil {
    readFile(filePath: String): File;
    /** Copies a stream into a file of the iteration's folder. */
    readInputStream(inputStream: InputStream, relativePath: String): File;
    createFile(filePath: String, content: String): File;
    /** Creates a file in the iteration's folder. */
    createTempFile(fileName: String, content: String): File;
    readFileContent(filePath: String): String;
}

/** SQL on a configured database connection, by its id. */
declare class DbUtil {
    /** The first value of the query's first row. */
    queryValue(dbId: Integer, query: String): String;
    /** The number of rows changed. */
    insert(dbId: Integer, sql: String): Integer;
    update(dbId: Integer, sql: String): Integer;
    delete(dbId: Integer, sql: String): Integer;
}

/** Named values kept for the whole execution (shown in the execution's states). */
declare class StateUtil {
    /** The state, created with the default value when missing; call get() / set(value) on it. */
    create(statePropertyId: String, defaultValue: any, clazz: any): any;
    /** 0 when not set. */
    getInteger(statePropertyId: String): Integer;
    setInteger(statePropertyId: String, value: Integer): void;
    getLong(statePropertyId: String): Long;
    setLong(statePropertyId: String, value: Long): void;
    /** null when not set. */
    getString(statePropertyId: String): String;
    setString(statePropertyId: String, value: String): void;
    getJson(statePropertyId: String): JsonNode;
    setJson(statePropertyId: String, value: JsonNode): void;
    /** Counters (kept as <id>_cnt), safe to change from parallel nodes. */
    inc(statePropertyId: String): Integer;
    dec(statePropertyId: String): Integer;
    plus(statePropertyId: String, delta: Integer): Integer;
    counter(statePropertyId: String): Integer;
}

/** Properties written and read by scripts. */
declare class PropEnvironment {
    set(propertyId: String, value: any): void;
    /** null when missing. */
    get(propertyId: String): any;
    /** Counters (kept as <id>_cnt). */
    inc(propertyId: String): Integer;
    dec(propertyId: String): Integer;
    counter(propertyId: String): Integer;
}

declare class PropertyUtil {
    /** Execution-wide properties. */
    global: PropEnvironment;
    /** Properties of this node in this iteration. */
    local: PropEnvironment;
}

/** The inputs of the node the script runs in. */
declare class NodeInputReader {
    inputAsDataObject(): JsonNode;
    inputAsDataFrameTotalRows(): Integer;
    inputAsDataFrameByIndexTotalRows(index: Integer): Integer;
    /** The first 10000 rows of the input table. */
    inputAsDataFrame(): Table;
    inputAsDataFrame(page: Integer, limit: Integer): Table;
    inputAsDataFrameIndex(index: Integer, page: Integer, limit: Integer): Table;
    inputAsFile(): File;
    inputAsFileIndex(index: Integer): File;
}

/** The execution the script runs in. */
declare class CodeContext {
    getStartedBy(): JsonNode;
    getCreatedBy(): JsonNode;
    /** "DEV" or "PROD". */
    environment(): String;
    isProd(): Boolean;
    isDev(): Boolean;
    configs(): JsonNode;
    stats(): JsonNode;
    getExecutionId(): String;
    /** The execution's name, e.g. "b2data-1-dev-ab12cd". */
    getName(): String;
    getIteration(): Long;
    getNodeId(): String;
}
