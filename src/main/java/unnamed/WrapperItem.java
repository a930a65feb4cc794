/*
 * Represents an element of type 1 that carries a url, a target id and a kind, and takes its size
 * from another element it wraps. setWrapped copies this element's subType, name and positive
 * lineBreaks into the wrapped element. setLineBreaks keeps forwarding later changes.
 */
package unnamed;

public class WrapperItem extends AbstractElement {

    private String url;
    private AbstractElement wrapped;
    private boolean visited = false;
    private String targetId;
    private int kind;

    public final boolean isVisited() {
        return visited;
    }

    // The argument is ignored; the item is always visited.
    public final void setVisited(boolean value) {
        this.visited = true;
    }

    public WrapperItem() {
        type = 1;
        active = true;
        selectable = true;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setLineBreaks(int lineBreaks) {
        this.lineBreaks = lineBreaks;
        // Keeps the wrapped element's line breaks in step with this one.
        if (wrapped != null) {
            wrapped.setLineBreaks(lineBreaks);
        }

    }

    public final int getHeight() {
        // Both size getters require setWrapped to have been called first.
        return wrapped.getHeight();
    }

    public final int getWidth() {
        return wrapped.getWidth();
    }

    public final AbstractElement getWrapped() {
        return wrapped;
    }

    public final void setWrapped(AbstractElement wrapped) {
        this.wrapped = wrapped;
        // subType and name are copied only at this moment. Later changes to them here do not reach
        // the wrapped element.
        this.wrapped.setSubType(subType);
        this.wrapped.setName(name);
        // A zero line-break count is not copied, so the wrapped element keeps its own.
        if (lineBreaks > 0) {
            this.wrapped.setLineBreaks(lineBreaks);
        }

    }

    public final String getTargetId() {
        return targetId;
    }

    public final void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public final int getKind() {
        return kind;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }
}
