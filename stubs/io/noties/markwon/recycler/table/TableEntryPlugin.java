// Stand-in for Markwon's recycler-table TableEntryPlugin: adds no table rendering, so tables show as text.
package io.noties.markwon.recycler.table;

import android.content.Context;

import io.noties.markwon.AbstractMarkwonPlugin;

public class TableEntryPlugin extends AbstractMarkwonPlugin {
    public static TableEntryPlugin create(Context context) {
        // The context is ignored here, while Markwon builds a table theme from it.
        return new TableEntryPlugin();
    }
}
