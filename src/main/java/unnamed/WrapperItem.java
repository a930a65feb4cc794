package unnamed;

public class WrapperItem extends AbstractElement {

    private String name3;
    private AbstractElement wrapped;
    private boolean closed = false;
    private String hint;
    private int index;

    public final boolean isClosed() {
        return closed;
    }

    // The argument is ignored; the item is always closed.
    public final void close(boolean value) {
        this.closed = true;
    }

    public WrapperItem() {
        type = 1;
        active = true;
        selectable = true;
    }

    public final String getUrl() {
        return name3;
    }

    public final void setUrl(String name3) {
        this.name3 = name3;
    }

    public final void setLineBreaks(int lineBreaks) {
        this.lineBreaks = lineBreaks;
        if (wrapped != null) {
            wrapped.setLineBreaks(lineBreaks);
        }

    }

    public final int getHeight() {
        return wrapped.getHeight();
    }

    public final int getWidth() {
        return wrapped.getWidth();
    }

    public final AbstractElement getWrapped() {
        return wrapped;
    }

    public final void setLabel(AbstractElement wrapped) {
        this.wrapped = wrapped;
        this.wrapped.setSubType(subType);
        this.wrapped.setName(name);
        if (lineBreaks > 0) {
            this.wrapped.setLineBreaks(lineBreaks);
        }

    }

    public final String getTarget() {
        return hint;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }
}
