/*
 * Rewrites media-store relative paths so each container's files sit under its own LUXContainers
 * folder below a standard media root, with system_uv and system_yc paths sent to a separate
 * storage folder. path maps one value. selection applies path to every argument bound to a
 * relative_path comparison in a SQL WHERE clause, then appends a LIKE filter that limits results
 * to the container's folders.
 */
package com.privomex.pro.domain.virtual

class MediaPathNamespace(containerId: String, snStorageId: String = containerId) {
    val directory: String
    val scope: String
    private val snDirectory: String
    init {
        // Both ids must be exactly 12 lowercase hex characters, because they are placed unescaped
        // into paths and LIKE patterns.
        require(containerId.matches(Regex("[a-f0-9]{12}")) && snStorageId.matches(Regex("[a-f0-9]{12}")))
        directory = "LUXContainers/$containerId/"
        scope = "%/" + directory + "%"
        snDirectory = "LUXContainers/$snStorageId/"
    }
    fun path(value: String, query: Boolean = false): String {
        // When no media root is recognized, a query passes the value through unchanged and a write
        // is rejected; require returns normally only when query is true.
        val root = ROOT.find(value) ?: require(query) {"Diretório de mídia não reconhecido."}.let {return value}
        if (!query) require(value.split('/').none {it == ".."}) {"Diretório de mídia inválido."}
        val start = root.range.last + 1
        val rest = value.substring(start)
        // A path already in the separate folder is left unchanged, and so is one already in the
        // container folder that is not a system_uv/system_yc path, so applying path twice gives
        // the same result.
        if (rest.startsWith(snDirectory)) return value
        val relative = if (rest.startsWith(directory)) {
            val stripped = rest.removePrefix(directory)
            if (isSnPath(stripped)) stripped else return value
        } else rest
        val namespace = if (isSnPath(relative)) snDirectory else directory
        // For example, DCIM/Camera/ becomes DCIM/LUXContainers/<containerId>/Camera/, and
        // %DCIM/system_uv/x keeps its % prefix and becomes
        // %DCIM/LUXContainers/<snStorageId>/system_uv/x.
        return value.substring(0, start) + namespace + relative
    }
    fun selection(original: String?, args: Array<String>): Pair<String, Array<String>> {
        val values = args.copyOf()
        original?.takeIf(String::isNotBlank)?.let {
            PATH_ARGUMENT.findAll(it).forEach {one ->
                val placeholder = it.indexOf('?', one.range.first)
                // The match ends at its '?', so placeholder points to that one; a match inside
                // quotes or comments gives null and is skipped.
                placeholdersBefore(it, placeholder)?.let {index ->
                    require(index < values.size) {"Filtro de mídia sem argumento."}
                    values[index] = path(values[index], true)
                }
            }
        }
        val namespaceArguments: Array<String>
        val namespaceCondition = if (snDirectory == directory) {
            namespaceArguments = arrayOf(scope)
            "relative_path LIKE ?"
        } else {
            // With distinct storage, the container's system_uv and system_yc subfolders are
            // excluded and the separate folder is included instead.
            namespaceArguments = arrayOf(scope, "%/${directory}system_uv/%", "%/${directory}system_yc/%", "%/${snDirectory}%")
            "((relative_path LIKE ? AND relative_path NOT LIKE ? AND relative_path NOT LIKE ?) OR relative_path LIKE ?)"
        }
        val condition = original?.takeIf(String::isNotBlank)?.let { "($it) AND $namespaceCondition" } ?: namespaceCondition
        // The appended condition's placeholders follow all the original ones, so its arguments go
        // after the rewritten values.
        return condition to (values + namespaceArguments)
    }
    private fun isSnPath(value: String) = value.startsWith("system_uv/", true) || value.startsWith("system_yc/", true)
    // Counts the '?' placeholders before end, skipping quoted text and comments; null if end lies inside one.
    private fun placeholdersBefore(sql: String, end: Int): Int? {
        var count = 0
        var quote: Char? = null
        var comment: Char? = null
        var index = 0
        while (index < end) {
            val character = sql[index]
            val next = sql.getOrNull(index + 1)
            when {
                comment == '-' -> if (character == '\n' || character == '\r') comment = null
                comment == '/' -> if (character == '*' && next == '/') {comment = null; index++}
                quote != null -> when {
                    character != quote -> Unit
                    // A doubled quote character is an escaped quote and does not end the quoted
                    // run.
                    index + 1 < end && sql[index + 1] == quote -> index++
                    else -> quote = null
                }
                character == '-' && next == '-' -> {comment = '-'; index++}
                character == '/' && next == '*' -> {comment = '/'; index++}
                character == '[' -> quote = ']'
                character == '\'' || character == '"' || character == '`' -> quote = character
                character == '?' -> count++
            }
            index++
        }
        return count.takeIf {quote == null && comment == null}
    }
    companion object {
        private val ROOT = Regex("^(%*)(Alarms|Audiobooks|DCIM|Documents|Download|Downloads|Movies|Music|Notifications|Pictures|Podcasts|Recordings|Ringtones)/", RegexOption.IGNORE_CASE)
        /**
         * The pattern also allows a closing quote or bracket after the column name, and then LIKE,
         * == or =.
         */
        private val PATH_ARGUMENT = Regex("(?i)\\brelative_path[`\"\\]]?\\s*(?:LIKE|==|=)\\s*\\?")
    }
}
