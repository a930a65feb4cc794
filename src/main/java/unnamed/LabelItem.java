/*
 * Holds one text string as a non-selectable element of type 2, sized as a single text row and the
 * font width of the text.
 */
package unnamed;

/**
 * Text label element.
 */
public final class LabelItem extends AbstractElement {
    private String text;
    
    public LabelItem(){
        this.type = 2;
        this.active = true;
        this.selectable = false;
    }
    
    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }
    
    //Calculate the height of rowCount rows of text.
    public static int rowsHeight(int rowCount) {
        // Gaps fall only between rows; with row height 12 and gap 2, three rows give 14 * 3 - 2 =
        // 40.
        return (PageStyle.rowHeight + PageStyle.rowGap) * rowCount - PageStyle.rowGap;
    }
    
    public final int getHeight(){
        return rowsHeight(1);
    }
    
    public final int getWidth(){
        // Measured with the shared page font.
        return PageStyle.font.stringWidth(text);
    }
    
    
    
    public final String textSlice(int start, int end){
        // Returns null when no text is set.
        return text == null ? null  : text.substring(start, end);
    }

}
