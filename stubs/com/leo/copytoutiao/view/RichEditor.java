// Stand-in for the RichEditor module (com.leo.copytoutiao): a WebView with an editable page whose HTML is kept in
// a field. Page edits and image taps come back through a JavaScript bridge; onInput/onImageClick are that bridge
// (tests may call them as the page would). Styles toggle per execCommand and are reported to the listener.
package com.leo.copytoutiao.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Unlike the library, whose editing state lives in the page and reaches Java through its page
 * script, this stub keeps the HTML, the undo history and the style list in Java fields and reloads
 * the whole page on each setHtml or insertImage.
 */
public class RichEditor extends WebView {
    public enum Type {
        BOLD, UNDERLINE, ORDEREDLIST, UNORDEREDLIST
    }

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    public interface OnDecorationStateListener {
        void onStateChangeListener(String text, List<Type> types);
    }

    public interface ImageClickListener {
        void onImageClick(String url);
    }

    private String html = "";
    private String placeholder = "";
    private boolean inputEnabled = true;
    private final List<Type> decorations = new ArrayList<>();
    private final Deque<String> undoStack = new ArrayDeque<>();
    private final Deque<String> redoStack = new ArrayDeque<>();
    private OnTextChangeListener textChangeListener;
    private OnDecorationStateListener decorationListener;
    private ImageClickListener imageClickListener;

    public RichEditor(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "RichEditorBridge");
        render();
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String contents) {
        change(contents == null ? "" : contents);
        render();
    }

    /**
     * The tag is appended to the end of the HTML, while the library inserts the image at the caret
     * through its page script.
     */
    public void insertImage(String url, String alt) {
        String tag = TextUtils.isEmpty(alt) ? "<img src=\"" + url + "\">" : "<img src=\"" + url + "\" alt=\"" + alt + "\">";
        change(html + tag);
        render();
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder == null ? "" : placeholder;
        render();
    }

    public void setEditorBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        evaluateJavascript("document.body.contentEditable=" + enabled + ";", null);
    }

    public void focusEditor() {
        requestFocus();
        evaluateJavascript("document.body.focus();", null);
    }

    public void scrollToBottom() {
        pageDown(true);
    }

    public void setBold() {
        toggle(Type.BOLD, "bold");
    }

    public void setUnderline() {
        toggle(Type.UNDERLINE, "underline");
    }

    public void setBullets() {
        decorations.remove(Type.ORDEREDLIST);
        toggle(Type.UNORDEREDLIST, "insertUnorderedList");
    }

    public void setNumbers() {
        decorations.remove(Type.UNORDEREDLIST);
        toggle(Type.ORDEREDLIST, "insertOrderedList");
    }

    /**
     * Undo and redo swap whole HTML snapshots pushed by change(), while the library passes undo
     * and redo to the page's editor.
     */
    public void undo() {
        if (!undoStack.isEmpty()) {
            redoStack.push(html);
            html = undoStack.pop();
            render();
            notifyText();
        }
    }

    public void redo() {
        if (!redoStack.isEmpty()) {
            undoStack.push(html);
            html = redoStack.pop();
            render();
            notifyText();
        }
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationStateListener listener) {
        decorationListener = listener;
    }

    public void setImageClickListener(ImageClickListener listener) {
        imageClickListener = listener;
    }

    /** The page's content after an edit. */
    @JavascriptInterface
    public void onInput(final String newHtml) {
        post(() -> {
            if (inputEnabled && !TextUtils.equals(newHtml, html)) {
                change(newHtml == null ? "" : newHtml);
            }
        });
    }

    /** A tap on an image of the page. */
    @JavascriptInterface
    public void onImageClick(final String url) {
        post(() -> {
            if (imageClickListener != null) {
                imageClickListener.onImageClick(url);
            }
        });
    }

    private void change(String newHtml) {
        undoStack.push(html);
        redoStack.clear();
        html = newHtml;
        notifyText();
    }

    private void notifyText() {
        if (textChangeListener != null) {
            textChangeListener.onTextChange(html);
        }
    }

    /**
     * The style flips on every call whatever the page holds and is reported at once, whereas the
     * library reports the styles the page finds at the caret.
     */
    private void toggle(Type type, String command) {
        if (!decorations.remove(type)) {
            decorations.add(type);
        }
        evaluateJavascript("document.execCommand('" + command + "', false, null);", null);
        if (decorationListener != null) {
            decorationListener.onStateChangeListener(html, new ArrayList<>(decorations));
        }
    }

    private void render() {
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>"
                + "body:empty:before{content:attr(data-placeholder);color:#999}img{max-width:100%}</style></head>"
                + "<body contenteditable=\"" + inputEnabled + "\" data-placeholder=\"" + TextUtils.htmlEncode(placeholder)
                + "\" oninput=\"RichEditorBridge.onInput(document.body.innerHTML)\" onclick=\"if(event.target.tagName=="
                + "'IMG')RichEditorBridge.onImageClick(event.target.getAttribute('src'))\">" + html + "</body></html>";
        loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }
}
