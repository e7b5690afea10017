package ae.prirato.hami.core

/**
 * Small JSON reader: objects become `Map<String, Any?>` in key order, arrays `List<Any?>`,
 * numbers `Long` or `Double`. Malformed text throws IllegalArgumentException.
 */
object MiniJson {
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

    fun parse(s: String): Any? {
        val r = Reader(s)
        val v = r.value()
        r.ws()
        if (r.i != s.length) r.fail("trailing text")
        return v
    }

    private class Reader(val s: String) {
        var i = 0

        fun fail(why: String): Nothing = throw IllegalArgumentException("JSON: $why at $i")

        fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }

        fun value(): Any? {
            ws()
            if (i >= s.length) fail("unexpected end")
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> num()
            }
        }

        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("bad literal")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++; ws()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                ws()
                if (i >= s.length || s[i] != '"') fail("expected key")
                val k = str()
                ws()
                if (i >= s.length || s[i] != ':') fail("expected ':'")
                i++
                m[k] = value()
                ws()
                when (s.getOrNull(i++)) { ',' -> continue; '}' -> return m; else -> fail("expected ',' or '}'") }
            }
        }

        fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++; ws()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l.add(value())
                ws()
                when (s.getOrNull(i++)) { ',' -> continue; ']' -> return l; else -> fail("expected ',' or ']'") }
            }
        }

        fun str(): String {
            val b = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val ch = s[i++]
                when {
                    ch == '"' -> return b.toString()
                    ch == '\\' -> {
                        val e = s.getOrNull(i++) ?: fail("bad escape")
                        when (e) {
                            '"', '\\', '/' -> b.append(e)
                            'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                            'n' -> b.append('\n'); 'r' -> b.append('\r'); 't' -> b.append('\t')
                            'u' -> {
                                val h = s.substring(i, minOf(i + 4, s.length))
                                b.append((h.takeIf { it.length == 4 }?.toIntOrNull(16) ?: fail("bad \\u")).toChar())
                                i += 4
                            }
                            else -> fail("bad escape")
                        }
                    }
                    ch < ' ' -> fail("control character in string")
                    else -> b.append(ch)
                }
            }
        }

        fun num(): Any {
            val m = NUMBER.matchAt(s, i) ?: fail("unexpected character")
            i = m.range.last + 1
            return if (m.groupValues[2].isEmpty() && m.groupValues[3].isEmpty())
                m.value.toLongOrNull() ?: m.value.toDouble() else m.value.toDouble()
        }
    }
}
