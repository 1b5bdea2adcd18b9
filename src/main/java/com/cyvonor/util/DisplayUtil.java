/*
 * Converts sizes between dip and pixels using the display density, reports the screen size and its
 * height-to-width ratio, and renders Markdown into a TextView with Markwon. The Markdown path
 * builds a Markwon instance per call. Its plugin ends headings, lists, paragraphs and rules with
 * one newline and sets fixed text and heading sizes, then the trailing newlines this leaves are
 * trimmed. No state is shared between methods.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Point;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.core.MarkwonTheme;

import org.commonmark.node.Heading;
import org.commonmark.node.ListBlock;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;

public class DisplayUtil {
    private static final String TAG = "DisplayUtil";

    /** dip转换px */
    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 10 dip
        // at density 2.75 gives 27.5 + 0.5 = 28.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    /** px转换dip */
    public static int px2dip(Context context, float px) {
        // Same rounding in reverse: 28 px at density 2.75 gives 10.18 + 0.5, cast to 10.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        Log.i(TAG, "Screen---Width = " + w_screen + " Height = " + h_screen + " densityDpi = " + dm.densityDpi);
        return new Point(w_screen, h_screen);
    }

    public static float getScreenRate(Context context) {
        Point p = getScreenMetrics(context);
        // Floats keep the fraction, e.g. 2340 / 1080 gives about 2.17; a zero width yields
        // Infinity or NaN, not an exception.
        float H = p.y;
        float W = p.x;
        return H / W;
    }


    /**
     * A new Markwon is built on every call, and the anonymous plugin captures context for the text
     * span.
     */
    public static void showByMarkwon(String markdown, TextView textView, Context context) {
        Spanned trim = Markwon.builder(context).usePlugin(new AbstractMarkwonPlugin() {
            public void configureTheme(MarkwonTheme.Builder builder) {
                builder.bulletWidth(15);
            }

            public void configureVisitor(MarkwonVisitor.Builder builder) {
                builder.on(Heading.class, new MarkwonVisitor.NodeVisitor<Heading>() {
                    public void visit(MarkwonVisitor visitor, Heading heading) {
                        // Children render first and then exactly one newline closes the block;
                        // lists and paragraphs below follow the same pattern.
                        visitor.visitChildren(heading);
                        visitor.builder().append('\n');
                    }
                });
                builder.on(ListBlock.class, new MarkwonVisitor.NodeVisitor<ListBlock>() {
                    public void visit(MarkwonVisitor visitor, ListBlock listBlock) {
                        visitor.visitChildren(listBlock);
                        visitor.builder().append('\n');
                    }
                });
                builder.on(ThematicBreak.class, new MarkwonVisitor.NodeVisitor<ThematicBreak>() {
                    public void visit(MarkwonVisitor visitor, ThematicBreak thematicBreak) {
                        // The offset is taken before the newline is appended so the break's span
                        // covers that one-character line.
                        int length = visitor.builder().length();
                        visitor.builder().append('\n');
                        visitor.setSpansForNodeOptional(thematicBreak, length);
                    }
                });
                builder.on(Paragraph.class, new MarkwonVisitor.NodeVisitor<Paragraph>() {
                    public void visit(MarkwonVisitor visitor, Paragraph paragraph) {
                        visitor.visitChildren(paragraph);
                        visitor.builder().append('\n');
                    }
                });
                builder.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor<SoftLineBreak>() {
                    public void visit(MarkwonVisitor visitor, SoftLineBreak softLineBreak) {
                        // A soft break becomes a line break, added only if the text does not
                        // already end with one.
                        visitor.ensureNewLine();
                    }
                });
                super.configureVisitor(builder);
            }

            public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
                builder.setFactory(Text.class, (configuration, props) -> {
                    return new TextAppearanceSpan(context, R.style.CustomTextSize);
                });
                builder.setFactory(Heading.class, new SpanFactory() {
                    public Object getSpans(MarkwonConfiguration configuration, RenderProps props) {
                        // Level 1 maps to 18, level 2 to 17 and deeper levels to 16; the true flag
                        // makes AbsoluteSizeSpan treat the size as dip.
                        int level = CoreProps.HEADING_LEVEL.get(props);
                        int textSize;
                        switch (level) {
                            case 1:
                                textSize = 18;
                                break;
                            case 2:
                                textSize = 17;
                                break;
                            default:
                                textSize = 16;
                        }

                        return new AbsoluteSizeSpan(textSize, true);
                    }
                });
            }
        }).usePlugin(SoftBreakAddsNewLinePlugin.create()).build().toMarkdown(markdown);
        // Every block visitor leaves a trailing newline, so the last one is cut before display.
        textView.setText(trimTrailingNewlines(trim));
    }
    public static Spanned trimTrailingNewlines(Spanned text) {
        if (text != null && text.length() != 0) {
            int i;
            // Walks back while the previous char is '\n'; for "ab\n\n" (length 4) i stops at 2 and
            // "ab" is returned.
            for(i = text.length(); i > 0 && text.charAt(i - 1) == '\n'; --i) {
            }

            // Unchanged text returns the same instance. Only '\n' is stripped, not '\r' or spaces,
            // and an all-newline text becomes empty. Null and empty input pass through.
            if (i == text.length()) {
                return text;
            } else {
                return (Spanned)text.subSequence(0, i);
            }
        } else {
            return text;
        }
    }

}
