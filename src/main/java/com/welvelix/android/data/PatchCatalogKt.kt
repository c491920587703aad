@file:JvmName("PatchCatalogKt")

package com.welvelix.android.data

/** The typed catalog rendered as the engine's patch-config text (consumed by `nativeCompile`). */
fun PatchCatalog.toNativeInput(): String {
    val s = StringBuilder()
    for (p in patches) {
        s.append("P ").append(nfield(p.name)).append('\n')
        // Backslashes are escaped before newlines, so each "\n" the second replace adds is not
        // doubled and the note stays on one line.
        s.append("N ").append(nfield(p.note.replace("\\", "\\\\").replace("\n", "\\n"))).append('\n')
        s.append("V ").append(nfield(p.appVersion)).append('\n')
        s.append("E ").append(nfield(p.appElf)).append('\n')
        for (t in p.targets) {
            // ref is written as 1 or 0, so every T line has six fields.
            s.append("T ").append(nfield(t.name)).append(' ').append(nfield(t.line)).append(' ')
                .append(nfield(t.at)).append(' ').append(if (t.ref) "1" else "0").append(' ')
                .append(nfield(t.tail)).append(' ').append(nfield(t.pattern)).append('\n')
        }
        for (l in p.lines) {
            s.append("L ").append(nfield(l.type)).append(' ').append(nfield(l.address)).append(' ')
                .append(nfield(l.value)).append(' ').append(nfield(l.at)).append(' ')
                .append(nfield(l.target)).append(' ').append(nfield(l.pattern)).append('\n')
        }
    }
    return s.toString()
}

// Empty fields are written as "-" so every line keeps its field count.
private fun nfield(s: String): String {
    val v = s.trim()
    return if (v.isEmpty()) "-" else v
}
