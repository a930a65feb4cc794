package unnamed;

public final class MediaItem extends ResettableBase {
	private ObjectList left;
	private ObjectList right;
	private ObjectList center;
	private String title;
	private String album;
	private ListItem track;
	
	
	public final String getTitle(){
	    return title;
	}
	
	public final void setTitle(String title) {
	    this.title = title;
	}

    public final String getAlbum() {
        return album;
    }

    public final void setAlbum(String album) {
        this.album = album;
    }

    public final ListItem getTrack() {
        return track;
    }

    public final void setTrack(ListItem track) {
        this.track = track;
    }
    
    public final void reset() {
        super.reset();
        title = null;
        album = null;
        track = null;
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

    public final void setCenter(ObjectList center) {
        this.center =  center;
    }


	
}
