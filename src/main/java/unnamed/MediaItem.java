/*
 * Holds a media entry's title, card title, associated ListItem and three object lists (left,
 * right, center). Apart from the parent's own state, reset() returns the instance to its empty
 * state so it can be reused.
 */
package unnamed;

public final class MediaItem extends ResettableBase {
	private ObjectList left;
	private ObjectList right;
	private ObjectList center;
	private String title;
	private String cardTitle;
	private ListItem event;
	
	
	public final String getTitle(){
	    return title;
	}
	
	public final void setTitle(String title) {
	    this.title = title;
	}

    public final String getCardTitle() {
        return cardTitle;
    }

    public final void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public final ListItem getEvent() {
        return event;
    }

    public final void setEvent(ListItem event) {
        this.event = event;
    }
    
    /**
     * Each list is cleared before its reference is dropped, so any other holder of the same list
     * also sees it emptied.
     */
    public final void reset() {
        super.reset();
        title = null;
        cardTitle = null;
        event = null;
        if (center != null) {
            center.clear();
        }
        center = null;
        if (left != null) {
            left.clear();
            left = null;
        }
        if (right != null) {
            right.clear();
            right = null;
        }
    }
    
    
    public final ObjectList getLeft() {
        return left;
    }

    public final void setLeft(ObjectList left) {
        this.left = left;
    }

    public final ObjectList getRight() {
        return right;
    }

    public final void setRight(ObjectList right) {
        this.right = right;
    }

    /**
     * The center list is stored here and cleared on reset.
     */
    public final void setCenter(ObjectList center) {
        this.center =  center;
    }


	
}
