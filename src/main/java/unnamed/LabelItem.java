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
    
    //Calculate the width for spaceFactor slots.
    public static int slotWidthFor(int spaceFactor) {
        return (Layout2.cellWidth + Layout2.gap) * spaceFactor - Layout2.gap;
    }
    
    public final int getWidth2(){
        return slotWidthFor(1);
    }
    
    public final int getHeight2(){
        return Layout2.font.stringWidth(text);
    }
    
    
    
    public final String textSlice(int index, int size){
        return text == null ? null  : text.substring(index, size);
    }

}
