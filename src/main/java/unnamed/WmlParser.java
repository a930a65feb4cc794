/*
 * Builds a deck of pages from WML-style markup by walking pull-parser events one at a time and
 * turning each recognised tag into an element object. The element objects are appended to the
 * current card's item list. The parser keeps per-parse state in its fields: the pending
 * attributes, the current tag name, the alignment, the open anchor, the current page and its item
 * list. These fields are set by start tags and read by the text and end-tag events that follow.
 * When a card (or html body, or hot-news pop block) closes, its items are laid out at the deck's
 * width and handed to the deck. parseDeck must be given a deck whose stream is ready; it drives
 * parseTokens until the document ends or reading fails.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance reuses one KXmlParser across parseDeck calls. Fields such as align, cardId and the
 * attribute table are not reset between calls, so they carry over from one parse to the next.
 */
public final class WmlParser {
	/**
	 * Attributes of the most recent start tags, keyed by their names exactly as written. The align
	 * attribute is never stored here. Tag branches read entries by WmlAttributes index and usually
	 * clear the table. Branches that do not clear it leave their attributes for the next tag to
	 * see.
	 */
	private Hashtable attributes;
	/**
	 * Name of the tag whose content is being read, or "" between tags. Text events use it to
	 * decide whether text belongs to an anchor, an option or the page.
	 */
	private String currentTag;
	private boolean running;
	private XmlPullParser xmlReader;
	/**
	 * Alignment code applied to new elements: 1 for center, 2 for right, 0 after a paragraph
	 * closes.
	 */
	private byte align;
	/**
	 * Alignment saved when a paragraph opens. An align value other than center or right falls back
	 * to it.
	 */
	private byte lastAlign;
	/**
	 * Elements of the card being built. It is null before the first card or html tag and after a
	 * pop block ends, so element-adding code checks it first.
	 */
	private ObjectList items;
	/**
	 * True between an a/anchor start and its end tag. Text and images inside are then attached to
	 * currentNode rather than added as plain items.
	 */
	private boolean inAnchor;
    private int cardCount; 
    /**
     * Counts children placed in the open anchor. The first child is wrapped by currentNode itself;
     * later children get copies of it.
     */
    private int childIndex;
    private WrapperItem currentNode;
    private Resource deck;
    private MediaItem page;
    private String cardId;
    private String cardTitle;
    /**
     * Set by a pop start tag. The hot-news page is then flushed at the pop end tag, at the next
     * card or template, whichever comes first.
     */
    private boolean pendingPop;
    /**
     * True while a card or html page is open and not yet handed to the deck by endCard.
     */
    private boolean inCard;
    
    private WmlParser() {
    	this.attributes = new Hashtable();
    	this.running = true;
    	this.cardCount = 0;
    	this.childIndex = 0;
    	this.xmlReader = new KXmlParser();
    	this.currentTag = "";
    	this.cardId = "";
    	this.cardTitle = "";
    }
    
    /**
     * Returns a fresh parser with its own KXmlParser and empty attribute table.
     */
    public static WmlParser create() {
    	return new WmlParser();
    }
    
    public final Resource parseDeck(Resource deck) {
    	/**
    	 * New deck
    	 */
    	if(deck == null) {
    		// A null deck is rejected before any state is touched.
    		throw new NullPointerException();
    	}
    	
    	this.deck = deck;
    		
    	try {
    		InputStream in = this.deck.getStream();
    		String encoding = "UTF-8";
    		if (this.xmlReader == null)
    			this.xmlReader = new KXmlParser();

    		// The stream is always read as UTF-8. An XmlPullParserException from setInput is
    		// swallowed, and parsing still proceeds with whatever state the reader then has.
    		this.xmlReader.setInput(in, encoding);
    	} catch (XmlPullParserException e) {
    	}

    	// The same deck object that was passed in is filled with pages and returned.
    	parseTokens();
    	return this.deck;
    }
    
    /**
     * Main event loop: it dispatches on the event type and then pulls the next event. It returns
     * true when the end-of-document branch runs. That branch is also reached when next() throws,
     * so a read or syntax error still closes the stream and flushes the open card.
     */
    private boolean parseTokens() {
    	this.running = true;
    	// If getEventType throws, type stays 1 and the loop finishes at once through the
    	// end-of-document branch. Otherwise the start-document event matches no branch, and next()
    	// is called.
    	int type = 1;
    	try {
    		type = this.xmlReader.getEventType();
    	} catch (XmlPullParserException e) {
    	}
    	while(this.running) {
    		if (type == 2) {
    			// start tag
                XmlPullParser xml = this.xmlReader;
                
                String name = xml.getName();
                
                int attributesCount = xml.getAttributeCount();
                for (int i = 0; i < attributesCount; ++i) {
                    // Only the attribute name is lower-cased for this test; every other attribute
                    // is stored under its original case.
                    if (xml.getAttributeName(i).toLowerCase().equals("align")) {
                        String align = xml.getAttributeValue(i).toLowerCase();
                        if (align != null) {
                           if (align.equals("center")) {
                              this.align = 1;
                           } else if (align.equals("right")) {
                              this.align = 2;
                           } else {
                              // Any align value other than center or right reverts to the
                              // alignment saved at the last paragraph start, not to 0.
                              this.align = this.lastAlign;
                           }
                        }
                    } else {
                        this.attributes.put(xml.getAttributeName(i), xml.getAttributeValue(i));
                    }
                }
                
                // The pop, menu, roll and cardtitle branches below test currentTag, which equals
                // name at this point, so they behave like name tests.
                this.currentTag = name;
                // Starts a link. A WrapperItem is added to the items now, and the text or image
                // events inside fill it through setWrapped. The url comes from index 0, kind is
                // parsed from index 2 and the target id comes from index 3.
                if (name.equals("a")) {
                	this.inAnchor = true;
                	this.childIndex = 0;
                	String url = (String)this.attributes.get(WmlAttributes.anchorAttrs[0]);
                	this.currentNode = new WrapperItem();
                	this.currentNode.setAlign(this.align);
                	this.currentNode.setCardId(this.cardId);
                	this.currentNode.setUrl(url);
                	String kind = (String)this.attributes.get(WmlAttributes.anchorAttrs[2]);
                	int kindValue = StringUtils.parseInt(kind);
                	this.currentNode.setKind(kindValue);
                    String id = (String)this.attributes.get(WmlAttributes.anchorAttrs[3]);
                    this.currentNode.setTargetId(id);
                	// The node is added before its content is known, so the link keeps its
                	// position among the items even if no child follows.
                	this.items.add(this.currentNode);
                	this.attributes.clear();
                } else if (name.equals("img")) {
                	addImage();
                } else if (name.equals("anchor")) {
                	// Parse start anchor tag
                	this.inAnchor = true;
                	this.childIndex = 0;
                	// Unlike an a tag, this node carries no url yet. A nested go or prev/refresh
                	// end tag finds it as the last item of type 6 and fills in its url and method.
                	this.currentNode = new TreeNode();
                	this.currentNode.setAlign(this.align);
                	this.currentNode.setCardId(this.cardId);
                	this.items.add(this.currentNode);
                } else if (name.equals("postfield")) {
                	String postfieldName = (String)this.attributes.get(WmlAttributes.postfieldAttrs[0]);
                	String postfieldValue = (String)this.attributes.get(WmlAttributes.postfieldAttrs[1]);
                	if(postfieldName != null && postfieldValue != null) {
                		StringPair field = new StringPair();
                		field.setName(postfieldName);
                		field.setValue(postfieldValue);
                		// A post field is attached to the form that is the last item when that
                		// item is of type 6. Otherwise it goes to the action of the card's current
                		// event, which an earlier onevent/go must have set.
                		AbstractElement lastItem = lastItem();
                		TreeNode form = null;
                		// type 6 is a FormItem
                		if(lastItem != null && lastItem.getType() == 6) {
                			form = ((TreeNode)lastItem);
                		} else {
                			ListItem event = this.page.getEvent();
                			form = event.getAction();
                		}
                		form.addChild(field);                		
                	}
                	this.attributes.clear();
                } else if (name.equals("p")) {
                	// Remembers the paragraph's alignment, then gives the previous item a
                	// line-break level of 2 so the paragraph starts on a new line.
                	this.lastAlign = this.align;
                	this.setLastItemLevel(2);
                } else if (name.equals("choosebox")) {
                	ItemGroup cb = new ItemGroup();
                	String chooseName = (String)this.attributes.get(WmlAttributes.varAttrs[0]);
                	cb.setGroupName(chooseName);
                	this.items.add(cb);
                	this.attributes.clear();
                } else if (name.equals("chooseitem")) {
                	TextLayout ci = new TextLayout();
                	String itemText = (String)this.attributes.get(WmlAttributes.textAttrs[0]);
                	ci.setText(itemText);
                	
                	String itemValue = (String)this.attributes.get(WmlAttributes.textAttrs[1]);
                	boolean selected = StringUtils.parseBoolean(itemValue);
                	ci.setSelected(selected);
                	
                	String itemId = (String)this.attributes.get(WmlAttributes.textAttrs[2]);
                	ci.setTitle(itemId);

                	// Assumes the choosebox element is still the last item. Any other element
                	// added between choosebox and chooseitem makes this cast fail.
                	ItemGroup cb = (ItemGroup)this.items.get(this.items.size()-1);
               		if(cb != null) cb.addChild(ci);
               		
                	this.attributes.clear();
                } else if (name.equals("input")) {
                	String typeAttr = (String)this.attributes.get(WmlAttributes.inputAttrs[1]);
                	if(typeAttr != null) typeAttr = typeAttr.toLowerCase();
                	// Only text, password or a missing type produce a field. For other types
                	// nothing is added and the attributes are left in the table.
                	if(typeAttr == null || typeAttr.equals("text") || typeAttr.equals("password")) {
	                	TrackItem field = new TrackItem();
	                	field.setMaxWidth(this.deck.getWidth());
	                	field.setCardId(this.cardId);
	                	field.setAlign(this.align);
	                	
	                	// input name
	                	String input = (String)this.attributes.get(WmlAttributes.inputAttrs[0]);
	                	field.setSubtitle(input);
	                	
	                	// input type: 0 text, 1 password
	                	byte kind = 0;
	                    // Because of the check above, kind 1 here means password, and an absent
	                    // type stays 0.
	                    if(typeAttr != null && !typeAttr.toLowerCase().equals("text")) {
	                    	kind = 1;
	                    }
	                    field.setKind(kind);
	                	
	                    // input default
	                	String input_default = (String)this.attributes.get(WmlAttributes.inputAttrs[2]);
	                	field.setTitle(input_default);
	                	
	                	// input emptyok
	                	String emptyOk = (String)this.attributes.get(WmlAttributes.inputAttrs[3]);
	                	boolean isEmptyOk = StringUtils.parseBoolean(emptyOk);
	                	
	                	input = (String)this.attributes.get(WmlAttributes.inputAttrs[4]);
	                	int format = StringUtils.parseInt(input);
	                	field.setPosition(format);
	                	
	                	input = (String)this.attributes.get(WmlAttributes.inputAttrs[5]);
	                	format = StringUtils.parseInt(input);
	                	// A parsed length of 0 becomes 255. For example, maxlength="0" gives a
	                	// maximum of 255, while maxlength="12" gives 12.
	                	if(0 == format) format = 255;
	                	field.setMaxValue(format);
	                	
	                	// input disabled
	                	String disabled = (String)this.attributes.get(WmlAttributes.inputAttrs[6]);
	                	// Selectability is only changed when the disabled attribute is present.
	                	// Otherwise the field keeps its default.
	                	if(disabled != null) {
	                		boolean isDisabled = StringUtils.parseBoolean(disabled);
	                		field.setSelectable(!isDisabled);
	                	}
	                	
	                	this.items.add(field);
	                	this.attributes.clear();
                	}
                } else if (name.equals("select")) {
                	SelectList select = new SelectList();
                	select.setMaxWidth(this.deck.getWidth());
                	select.setAlign(this.align);
                	select.setCardId(this.cardId);
                	
                	// get the name attr of the select element
                	String selectName = (String)this.attributes.get(WmlAttributes.selectAttrs[1]);
                	select.setName(selectName);
                	
                	// get the multiple attr of the select element
                	String multiple = (String)this.attributes.get(WmlAttributes.selectAttrs[0]);
                	boolean isMultiple = StringUtils.parseBoolean(multiple);
                	select.setMultiple(isMultiple);
                	
                	// get the size attr of the select element
                	String size = (String)this.attributes.get(WmlAttributes.selectAttrs[2]);
                	int sizeValue = StringUtils.parseInt(size);
                	select.setColumns(sizeValue);
                	
                	this.items.add(select);
                	this.attributes.clear();
                } else if (name.equals("option")) {
                	// Assumes the enclosing select is the last item. An option outside a select
                	// fails on this cast.
                	SelectList select = (SelectList)lastItem();
                	OptionItem option = new OptionItem();
                	
                	// get the option's onpick attr
                	String option_onpick = (String)this.attributes.get(WmlAttributes.optionAttrs[0]);
                	// With index 0 present, the option is enabled and that value is stored.
                	// Otherwise it is disabled and takes its value from index 1, which may also be
                	// null.
                	if(option_onpick != null) {
                		option.setEnabled(true);
                		option.setValue(option_onpick);
                	} else {
                		option.setEnabled(false);
                		option_onpick = (String)this.attributes.get(WmlAttributes.optionAttrs[1]);
                		option.setValue(option_onpick);
                	}
                	
                	// get the option's selected attr
                	String selectedAttr = (String)this.attributes.get(WmlAttributes.optionAttrs[2]);
                	if(selectedAttr != null) {
                		boolean selected = StringUtils.parseBoolean(selectedAttr);
                		option.setSelected(selected);
                		// updateSelectedIndex runs before the option is appended below.
                		if(selected) select.updateSelectedIndex();
                	}
                	
                	// option label from the current text
                	option.setName(xml.getText());
                	
                	// append option
                	select.addItem(option);
                	
                	// do some cleanup
                	this.attributes.clear();
                } else if (name.equals("go")) {
            	    // Target selection: if the last item is of type 6 (a do or anchor node), that
            	    // node gets the href. Otherwise a new TreeNode becomes the action of the
            	    // card's current event. Without an href, or before any card, no form is chosen
            	    // and the method is not set.
            	    TreeNode form = null;
            	    AbstractElement lastItem = null;
            	    String href = (String)this.attributes.get(WmlAttributes.goAttrs[0]);
            	    boolean isCard = false;
            	    if(href != null && this.items != null) {
            	    	lastItem = lastItem();
            	    	if(lastItem != null && lastItem.getType() == 6) {
            	    		form = (TreeNode)lastItem;
            	    	} else {
            	    		lastItem = this.page.getEvent();
            	    		form = new TreeNode();
            	    		isCard = true;
            	    	}
            	    	form.setUrl(href);
            	    }
            	    String method = (String)this.attributes.get(WmlAttributes.goAttrs[1]);
            	    // method: 0 get, 1 post
            	    if(form != null && (method == null || method.equals("get"))) {
            	    	form.setMethod((byte)0);
               	    } else if(form != null) {
            	    	form.setMethod((byte)1);
            	    }
            	    
            	    String sendReferer = (String)this.attributes.get(WmlAttributes.goAttrs[2]);
            	    boolean isSendReferer = StringUtils.parseBoolean(sendReferer);
            	    
            	    if(isCard) {
                	    ((ListItem)lastItem).setAction(form);
            	    }
            	    
            	    // do some cleanup
                	this.attributes.clear();
            	} else if (name.equals("onevent")) {
            		// Creates the card's event and replaces any softkey event set from the card
            		// attributes. Following timer and go tags add to this event.
            		ListItem event = new ListItem();
            		event.setCardId(this.cardId);
            		String eventType = (String)this.attributes.get(WmlAttributes.typeAttrs[0]);
            		this.page.setEvent(event);
            		this.attributes.clear();
                } else if (name.equals("timer")) {
                	String timerValue = (String)this.attributes.get(WmlAttributes.valueAttrs[0]);
                	ListItem event = this.page.getEvent();
                	// type 7 is an ontimer event
                	if(xml != null && event.getType() == 7) {
                		event.setTimeout(StringUtils.parseInt(timerValue));
                	}
            	    this.attributes.clear();
                } else if (name.equals("card")) {
                	// A card start finishes a pending hot-news block and any still-open card. A
                	// new page and item list are then started, so items never span two cards.
                	if(this.pendingPop) {
                		this.endPopCard();
                	}
                	
                	if(this.inCard) {
                		this.endCard();
                	}
                	
                	this.page = new MediaItem();
                	this.items = new ObjectList(50);
                	inCard = true;
                	
                	// parse the card attributes
                	// get ID
                	this.cardId = (String)this.attributes.get(WmlAttributes.templateAttrs[0]);
                	// A missing or empty id gets a fixed default id.
                	if(this.cardId == null || this.cardId.equals("")) this.cardId = "3g_wap";
                	this.page.setTitle(this.cardId);
                	
                	// get title
                	this.cardTitle = (String)this.attributes.get(WmlAttributes.templateAttrs[1]);
                	// A missing or empty title gets a fixed default title.
                	if(this.cardTitle == null || this.cardTitle.equals("")) this.cardTitle = "Tanpa Nama";
                	this.page.setCardTitle(this.cardTitle);
                	
                	// The deck path is filled from the first card title only if the wml tag left
                	// it null.
                	if(this.deck.getPath() == null) this.deck.setPath(this.cardTitle);
                	
                	String path = (String)this.attributes.get(WmlAttributes.templateAttrs[9]);
                	if(path != null) {
                		String base = path + '/';
                		String fullPath = base + (String)this.attributes.get(WmlAttributes.templateAttrs[8]);
                	}
                	
                	// get ontimeout
                	String ontimeout = (String)this.attributes.get(WmlAttributes.templateAttrs[6]);
                	// Index 6 takes precedence over 5, and 5 over 4, so a card gets at most one
                	// softkey event from its attributes. Only choices 1 and 2 get a default
                	// timeout.
                	if(this.attributes.get(WmlAttributes.templateAttrs[6]) != null) {
                		addSoftkey((byte)0);
                	} else if(this.attributes.get(WmlAttributes.templateAttrs[5]) != null) {
                		addSoftkey((byte)1);
                	} else if(this.attributes.get(WmlAttributes.templateAttrs[4]) != null) {
                		addSoftkey((byte)2);
                	}
                	this.attributes.clear();
                } else if(name.equals("html")) {
                	// An html root opens a page titled from the deck, with no id or softkey
                	// handling. It is closed by the html end tag or at end of document.
                	this.page = new MediaItem();
                	this.items = new ObjectList(50);
                	inCard = true;
                	this.page.setTitle(this.deck.getTitle());
                	this.attributes.clear();
                } else if (name.equals("meta")) {
                	String contentType = (String)this.attributes.get(WmlAttributes.metaAttrs[1]);
                	if(contentType != null) {
                		String charset = "charset=";
                		int fi = contentType.indexOf(charset, 0);
                		if(fi != -1) {
                			// fi + 8 skips the eight characters of "charset=" to reach the charset
                			// name.
                			contentType.substring(fi+8, contentType.length());
                		}
                	}
                	this.attributes.clear();
            	} else if (name.equals("wml")) {
            		String cardNum = (String)this.attributes.get(WmlAttributes.cardAttrs[1]);
            		if(cardNum != null) {
            			// The card count, parsed from index 1, becomes the deck capacity. Index 2
            			// is written to the deck path even when it is null.
            			this.cardCount = StringUtils.parseInt(cardNum);
                	    this.deck.setCapacity(this.cardCount);
            		}
            		String title = (String)this.attributes.get(WmlAttributes.cardAttrs[2]);
        			this.deck.setPath(title);
        			this.attributes.clear();
                } else if(name.equals("template")) {
                	// Flushes a pending hot-news block, then marks following elements with the
                	// card id "template". It also replaces the deck's owner with a new
                	// DeckTemplate, which later roll and cardtitle tags add to. The attributes are
                	// left in the table.
                	if(this.pendingPop) {
                		this.endPopCard();
                	}
                	
                	this.cardId = "template";
                	this.deck.releaseOwner();
                	DeckTemplate tb = new DeckTemplate();
                	this.deck.setOwner(tb);
                } else if(name.equals("do")) {
                	TreeNode fi = null;
                	
                	// if optional
                	String optional = (String)this.attributes.get(WmlAttributes.doAttrs[2]);
                	// Optional do elements are skipped. Others with a non-empty label become a
                	// TreeNode wrapping a LabelItem, which a following go fills with url and
                	// method.
                	boolean isOptional = StringUtils.parseBoolean(optional);
                	if(!isOptional) {
                		
                		// label
	                	String label = (String)this.attributes.get(WmlAttributes.doAttrs[1]);
	                	if(label != null && !label.equals("") && this.items != null) {
		                	LabelItem ti = null;
		                	fi = new TreeNode();
		                	fi.setCardId(this.cardId);
		                	ti = new LabelItem();
		                	ti.setText(label);
		                	fi.setWrapped(ti);
		                	this.items.add(fi);
	                	}
                	}
                    this.attributes.clear();
                } else if (name.equals("prev") || name.equals("refresh")) {
                	// handled at the end tag
                } else if (this.currentTag.equals("pop")) {
                	/**
                	 * Checks whether current tag is a HOTNEWS
                	 */
                	this.pendingPop = true;
                	// Hot-news elements go into a separate list of capacity 20, which replaces the
                	// current card's list until the pop ends.
                	this.items = new ObjectList(20);
                } else if (this.currentTag.equals("menu")) {
                } else if (this.currentTag.equals("roll")) {
                	/**
                	 * Add new roll item
                	 */
                	RollItem ri = new RollItem();
                	// Index 0 and 1 are parsed as integers and indices 2 and 3 are read, but the
                	// roll item is added without any of these values.
                	String value = (String)this.attributes.get(WmlAttributes.navAttrs[0]);
                	StringUtils.parseInt(value);
                	value = (String)this.attributes.get(WmlAttributes.navAttrs[1]);
                	StringUtils.parseInt(value);
                	value = (String)this.attributes.get(WmlAttributes.navAttrs[2]);
                	value = (String)this.attributes.get(WmlAttributes.navAttrs[3]);
                	
                	/**
                	 * Queue the roll item on the deck
                	 */
                	this.deck.getOwner().addRoll(ri);
                	this.attributes.clear();
                } else if (this.currentTag.equals("cardtitle")) {
                	GroupItem ce = new GroupItem();
                	String str = (String)this.attributes.get(WmlAttributes.selectLinkAttrs[0]);
                	ce.setName(str);
                	
                	str = (String)this.attributes.get(WmlAttributes.selectLinkAttrs[1]);
                	
                	// A missing position stays -1 when the title item is added to the deck owner.
                	int position = -1;
                	str = (String)this.attributes.get(WmlAttributes.selectLinkAttrs[2]);
                	if(str!=null) position = StringUtils.parseInt(str);
                	this.deck.getOwner().addTitle(ce, position);
                	this.attributes.clear();
                } else if (name.equals("br")) {
            		// A br gives the previous item line-break level 0 and clears currentTag.
            		// Following text inside an open anchor is then added as plain text instead of
            		// becoming a link child.
            		this.setLastItemLevel(0);
					this.currentTag = "";
                } else if (name.equals("weather")) {
                	WeatherItem we = new WeatherItem();
                	String value = null;
                	
                	value = (String)this.attributes.get(WmlAttributes.dataAttrs[0]);
                	if(null != value) {
                		StringUtils.parseInt(value);
                	}
                	
                	this.attributes.get(WmlAttributes.dataAttrs[1]);
                	this.attributes.get(WmlAttributes.dataAttrs[2]);
                	
                	this.attributes.clear();
                } else {
                	// Unrecognised start tags are shown literally as text, together with any
                	// attributes still in the table.
                	this.addTag(false);
                }
    		} else if (type == 3) {
    			// end tag
    			XmlPullParser xml = this.xmlReader;
    			String name = xml.getName();
    			// Ends anchor mode. childIndex is reset so the next anchor starts by wrapping its
    			// first child.
    			if (name.equals("a") || name.equals("anchor")) {
    				this.inAnchor = false;
    	            this.childIndex = 0;
                    this.currentTag = "";

    			} else if(name.equals("template") || name.equals("list") || name.equals("menu")) {
    				this.currentTag = "";
    			} else if(name.equals("postfield")) {
    				this.currentTag = "";
    			} else if(name.equals("option")) {
    				this.currentTag = "";
    			} else if(name.equals("input") || name.equals("img") || name.equals("do")) {
    				this.currentTag = "";
    			} else if(name.equals("timer")) {
    				this.currentTag = "";
    			} else if(name.equals("weather")) {
    				this.currentTag = "";
    			} else if(name.equals("cardtitle")) {
    				this.currentTag = "";
    			} else if(name.equals("roll")) {
    				this.currentTag = "";
    			} else if(name.equals("choosebox")) {
    				this.currentTag = "";
    			} else if(name.equals("chooseitem")) {
    				this.currentTag = "";
    			} else if (name.equals("select")) {
    				// Closing a select applies its selected index, which the options set while
    				// they were appended. This assumes the select is still the last item.
    				AbstractElement el = lastItem();
    				SelectList sf = (SelectList)el;
    				sf.select(sf.getSelectedIndex(), true);
    				this.currentTag = "";
    			} else if (name.equals("card") || name.equals("html")) {
    				// The card or html page is laid out and added to the deck.
    				this.endCard();
    			} else if (name.equals("pop")) {
    				this.endPopCard();
    			} else if (name.equals("onevent")) {
    				ListItem t = this.page.getEvent();
    				// A negative timeout on the closed event is raised to 100.
    				if(t.getTimeout()<0) t.setTimeout(100);
    				this.currentTag = "";
    			} else if(name.equals("go")) {
    				AbstractElement fi = lastItem();
    				// After a go inside a do or anchor node, currentTag becomes "anchor".
    				// Following text is then not treated as loose text between tags, though it
    				// still goes through addText unless anchor mode is on.
    				if(fi != null && fi.getType() == 6) {
    					this.currentTag = "anchor";
    				}
                } else if(name.equals("prev")) {
                	TreeNode tfi = null;
                	AbstractElement fi = lastItem();
                	if(fi != null && fi.getType() == 6) {
                		tfi = (TreeNode)fi;
                		// prev and refresh store the fixed markers "<prev>" and "<refresh>" as the
                		// url of the enclosing node of type 6.
                		tfi.setUrl("<prev>");
    					this.currentTag = "anchor";
    				}
                } else if(name.equals("refresh")) {
                	TreeNode tfi = null;
                	AbstractElement fi = lastItem();
                	if(fi != null && fi.getType() == 6) {
                		tfi = (TreeNode)fi;
                		tfi.setUrl("<refresh>");
    					this.currentTag = "anchor";
    				}               	
    			} else if (name.equals("br")) {
    				this.setLastItemLevel(0);
    				this.currentTag = "";	
                } else if (name.equals("p")) {
                    // Closing a paragraph gives the last item line-break level 2 and resets both
                    // alignments to 0. Later paragraphs then start from the default alignment.
                    this.setLastItemLevel(2);
    				this.align = 0;
    				this.lastAlign = this.align;
    				this.currentTag = "";
                } else if (name.equals("wml")) {
                    this.currentTag = "";
                } else {
    				// currentTag is briefly set to the end tag's name so addTag can write it as
    				// "</name>". It is then cleared.
    				this.currentTag = name;
    				this.addTag(true);
    				this.currentTag = "";
    			}
    		} else if (type == 4) {
    			// text
    			XmlPullParser xml = this.xmlReader;
    			
    			boolean whitespace = false;
				try {
					// If the whitespace check throws, the text is treated as content.
					whitespace = xml.isWhitespace();
				} catch (XmlPullParserException e) {}

    			if(!whitespace) {
    				// While a tag is open and an anchor is active, the text becomes a link child.
    				// In every other case it goes through addText.
    				if (!currentTag.equals("")) {
    					if (this.inAnchor) {
    							if (this.childIndex == 0) {
    								this.currentNode.setWrapped(this.readText());
    							} else {
    								// Example: in <a href="x">one<img/>two</a>, "one" fills the
    								// anchor node. The image and "two" each get a copy of the node
    								// with the same url, so three link items result.
    								WrapperItem node = copyElement(this.currentNode);
                					node.setWrapped(this.readText());
                					this.items.add(node);
    							}
    							this.childIndex++;
    					} else {
    						this.addText(xml);
    					}
	    		    } else {
	    				/**
	    				 * Plain text
	    				 */
	    		    	this.addText(xml);
	    		    }
	    		} 
    		} else if (type == 11) {
    			XmlPullParser xml = this.xmlReader;
    			// This branch turns the event text into a label with line-break level 1, using the
    			// current alignment and card id. It only does so when a card is open.
    			this.currentTag = "";
    			if(this.items!=null) {
        			String text = xml.getText();
        			if(text != null) {
            			LabelItem ti = new LabelItem();
            			ti.setAlign(this.align);
            			ti.setCardId(this.cardId);
            			ti.setText(text);
            			ti.setLineBreaks(1);
            			this.items.add(ti);
        			}
        			this.attributes.clear();
    			}
    		} else if (type == 1) {
    			/**
    			 * End of document. Cleanup
    			 */
    			if(this.deck!=null) this.deck.closeStream();
    			// A card still open at the end of the document, or when a read error stops
    			// parsing, is flushed so its items are not lost.
    			if(this.inCard) endCard();
    			return true;
    		}
    		try {
				type = this.xmlReader.next();
			} catch (XmlPullParserException e2) {
				// A syntax error from next() is treated as the end of the document.
				type = 1;
			} catch (IOException e2) {
				// a read error ends the document
				type = 1;
			}
    	}
    	return false;
    }
    
    /**
     * Sets the line-break level of the most recent item, if there is one. The tag handlers use 0
     * for br and 2 for paragraph boundaries.
     */
    private void setLastItemLevel(int level) {
    	AbstractElement fi = null;
    	if(null != this.items && this.items.size() > 0) {
    		fi = lastItem();
    		if(null != fi) {
    			fi.setLineBreaks(level);
    		}
    	}
    }
    
    /**
     * Builds a label from the trimmed event text with the current alignment and card id. It
     * returns null when the text is blank after trimming.
     */
    private LabelItem readText() {
        String readText = this.xmlReader.getText().trim();
        if (readText != null && !(readText.equals(""))) {
        	LabelItem item = new LabelItem();
        	item.setAlign(this.align);
        	item.setCardId(this.cardId);
        	item.setText(readText);
	        return item;
		} else {
			return null;
		}
	}
    
    /**
     * Text inside an option renames the last option of the last select, which must be a
     * SelectList. Other text becomes a label, and blank text adds nothing. The attribute table is
     * cleared in both cases.
     */
    private void addText(XmlPullParser xml) {
    	if(this.currentTag.equals("option")) {
    		String optionText = xml.getText().trim();
    		if(optionText != null && !optionText.equals("")) {
	    		SelectList select = (SelectList)lastItem();
	    		ObjectList options = select.getItems();
	    		if(null != options && options.size()>0) {
	    			OptionItem option = (OptionItem)options.get(options.size()-1);
	    			if(null != option) option.setName(optionText);
	    		}
    		}
    	} else {
    		LabelItem item = readText();
    		if(item!=null) this.items.add(item);
    	}
		this.attributes.clear();
	}
    
    /**
     * Builds an image element from the img attributes. A non-local src is fetched through the
     * deck; one marked local at index 7 is loaded as an application resource. A missing or empty
     * src sets state -1. Inside an anchor, the image is placed like anchor text: it fills the node
     * first, then goes into copies of it.
     */
    private void addImage() {
    	ImageItem ii = new ImageItem();
    	ii.setAlign(this.align);
    	ii.setCardId(this.cardId);
    	String src = (String)this.attributes.get(WmlAttributes.imgAttrs[0]);
    	String id = (String)this.attributes.get(WmlAttributes.imgAttrs[8]);
        Image image = null;
        boolean isLocalSrc = StringUtils.parseBoolean((String)this.attributes.get(WmlAttributes.imgAttrs[7]));
        if (src != null && !src.equals("")) {
    		if (!isLocalSrc) {
    			image = this.deck.getImage(src);
    			if(image != null) ii.setImage(image);
    		} else {
    			try {
					image = Image.createImage(src);
				} catch (IOException e) {}
				ii.setImage(image);
    		}
    	} else {
			ii.setState((byte)-1);
		}
		String alt = (String)this.attributes.get(WmlAttributes.imgAttrs[1]);
		// A missing or empty alt gets a fixed default text.
		if (alt == null || alt.equals("")) alt = "Gambar";
		
		ii.setAlt(alt);
	    	
	    String widthText = (String)this.attributes.get(WmlAttributes.imgAttrs[4]);
	    // Width and height default to 0 when their attributes are absent or empty.
	    int width = 0;
	    if(widthText!=null&&!widthText.equals("")) {
	    	width = StringUtils.parseInt(widthText);
	    }
	    ii.setWidth(width);
	    	        
	    String heightText = (String)this.attributes.get(WmlAttributes.imgAttrs[3]);
	    int height = 0;
	    if(heightText!=null&&!heightText.equals("")) {
	    	height = StringUtils.parseInt(heightText);
	    }
	    ii.setHeight(height);
	        
		if(this.inAnchor) {
    		if (this.childIndex == 0) {
				this.currentNode.setWrapped(ii);
			} else {
				WrapperItem node = copyElement(this.currentNode);
				node.setWrapped(ii);
				this.items.add(node);
			}
			this.childIndex++;
		} else {
			this.items.add(ii);
		}
		this.attributes.clear();
	}
    
    /**
     * Makes a sibling link for the second and later anchor children. It copies the card id, url,
     * alignment, kind and target id through the node's getters. For type 6 nodes it also copies
     * the method and adds every post-field child, so each copy submits the same fields.
     */
    private static WrapperItem copyElement(WrapperItem node) {
	    WrapperItem copiedNode = node.getType() == 6 ? new TreeNode() : new WrapperItem();
		copiedNode.setCardId(node.getName());
		copiedNode.setUrl(node.getUrl());
		copiedNode.setAlign(node.getSubType());
		copiedNode.setKind(node.getKind());
		copiedNode.setTargetId(node.getTargetId());
		if (node.getType() == 6) {
			((TreeNode)copiedNode).setMethod(((TreeNode)node).getMethod());
			ObjectList formItemChildren = ((TreeNode)node).getChildren();
			for (int j = 0; formItemChildren != null && j < formItemChildren.size(); ++j) {
				((TreeNode)copiedNode).addChild((StringPair)formItemChildren.get(j));
			}

		}
		return copiedNode;
	}
    
    /**
     * Returns the last element of the current card, or null when there is no list or it is empty.
     */
    private AbstractElement lastItem() {
		AbstractElement fi = null;
		if(this.items != null && (fi = (AbstractElement)this.items.last())!=null) {
			return fi;
		} else return fi;
	}

	/**
	 * Adds a softkey event for the card: 0 takes CARD[6], 1 CARD[5], 2 CARD[4].
	 */
	private void addSoftkey(byte cardSoftkey) {
		// The event's action, when its attribute is present, is a GET request to that attribute's
		// value. The event replaces the page's current event.
		ListItem to = new ListItem();
		to.setCardId(this.cardId);
	    String ref = null;
		if(cardSoftkey == 0) {
		    ref = (String)this.attributes.get(WmlAttributes.templateAttrs[6]);
		} else if(cardSoftkey == 1) {
		    ref = (String)this.attributes.get(WmlAttributes.templateAttrs[5]);
		} else if(cardSoftkey == 2) {
		    ref = (String)this.attributes.get(WmlAttributes.templateAttrs[4]);
		}
		if(ref != null) {
    		TreeNode fi = new TreeNode();
    		fi.setUrl(ref);
    		fi.setMethod((byte)0);
			to.setAction(fi);
		}
		if(cardSoftkey == 1 || cardSoftkey == 2) {
			if(to.getTimeout() < 0) to.setTimeout(100);
		}
		this.page.setEvent(to);
		this.attributes.clear();
    }
    
    /**
     * Renders the current tag and any pending attributes as literal text and adds it as a label.
     * For example, currentTag "b" with class=x gives "<b class=x>", and with closeTag it gives
     * "</b class=x>". Values are not quoted. The nth key is paired with the nth value of the two
     * enumerations. Nothing is added while no card is open.
     */
    private void addTag(boolean closeTag) {
 	    if(this.items==null) return;
 	    
 	    String data = "";
		StringBuffer fData = new StringBuffer();
		fData.append('<');
		if(closeTag) {
			fData.append('/');
		}
		fData.append(this.currentTag);
		if(this.attributes != null && this.attributes.size()>0) {
			Enumeration keys = this.attributes.keys();
			Enumeration values = this.attributes.elements();
	
			while(keys.hasMoreElements()) {
				fData.append(' ');
				fData.append((String)keys.nextElement());
				fData.append('=');
				fData.append((String)values.nextElement());
			}
			this.attributes.clear();
		}
		fData.append('>');
    	data = fData.toString();

		LabelItem item = new LabelItem();
		item.setAlign(this.align);
		item.setCardId(this.cardId);
		item.setText(data);
		this.items.add(item);
	}
	
	private void endCard() {
		/**
		 * Done. Builds the page of the card and lays out its items.
		 */
		if(this.items.size() == 0) {
			LabelItem ti = new LabelItem();
			ti.setText(this.deck.getPath());
			this.items.add(ti);
		}
		
		// The raw items go to the left slot and the laid-out rows to the right. If layout throws,
		// the right slot is null.
		this.page.setLeft(this.items);
		this.page.setCenter(null);
		
		ObjectList orderedTextRow = null;
        try {
        	orderedTextRow = LayoutManager.getInstance().layoutItems(this.items, null, 0, 0, 0, this.deck.getWidth());
        } catch(Exception e) {}
		
		this.page.setRight(orderedTextRow);
		if(null != this.deck) this.deck.addEntry(this.page);
		// page is cleared so the next page is made only by a card or html start tag. items is kept
		// until that tag replaces it.
		this.page = null;
		
		this.currentTag = "";
		this.inCard = false;
	}
	
	/**
	 * Lays out the items gathered since the pop start tag as a page that becomes the deck's
	 * current page rather than a normal entry. With no items, a fixed notice label is shown.
	 */
	private void endPopCard() {
		/**
		 * Builds the hot news page and lays out its items.
		 */
		MediaItem page = new MediaItem();
		if(items.size() == 0) {
			LabelItem ti = new LabelItem();
			ti.setText("Tak ada Hot News. Ke halaman，telusuri konten lainnya.");
			items.add(ti);
		}
		
		page.setLeft(this.items);
		
		ObjectList orderedTextRow = null;
        try {
        	orderedTextRow = LayoutManager.getInstance().layoutItems(this.items, null, 0, 0, 0, this.deck.getWidth());
        } catch(Exception e) {}
		
		page.setRight(orderedTextRow);
		this.deck.setCurrent(page);
		this.pendingPop = false;
		// items becomes null, so elements after the pop are ignored until the next card or html
		// tag creates a new list.
		this.items = null;
		this.currentTag = "";
	}
}
