package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class WmlParser {
	private Hashtable attributes;
	private String currentTag;
	private boolean running;
	private XmlReader xmlReader;
	private byte align;
	private byte lastAlign;
	private ItemList items;
	private boolean inAnchor;
    private int columns; 
    private int childIndex;
    private Element2 currentNode;
    private Deck deck;
    private Page page;
    private String cardId;
    private String cardTitle;
    private boolean pendingPop;
    private boolean inCard;
    
    private WmlParser() {
    	this.attributes = new Hashtable();
    	this.running = true;
    	this.columns = 0;
    	this.childIndex = 0;
    	this.xmlReader = new XmlReader();
    	this.currentTag = "";
    	this.cardId = "";
    	this.cardTitle = "";
    }
    
    public static WmlParser create() {
    	return new WmlParser();
    }
    
    public final Deck parseDeck(Deck deck) {
    	/**
    	 * New deck
    	 */
    	if(deck == null) {
    		throw new NullPointerException();
    	}
    	
    	this.deck = deck;
    		
    	try {
    		InputStream in = this.deck.getStream();
    		String encoding = "UTF-8";
    		if (this.xmlReader == null)
    			this.xmlReader = new XmlReader();

    		this.xmlReader.open(in, encoding);
    	} catch (ParseException e) {
    	}

    	parseTokens();
    	return this.deck;
    }
    
    private boolean parseTokens() {
    	this.running = true;
    	int type = this.xmlReader.getEventType();
    	while(this.running) {
    		if (type == 2) {
    			// start tag
                XmlReader xml = this.xmlReader;
                
                String name = xml.getName();
                
                int attributesCount = xml.getAttributeCount();
                for (int i = 0; i < attributesCount; ++i) {
                    if (xml.getAttributeName(i).toLowerCase().equals("align")) {
                        String align = xml.getAttributeValue(i).toLowerCase();
                        if (align != null) {
                           if (align.equals("center")) {
                              this.align = 1;
                           } else if (align.equals("right")) {
                              this.align = 2;
                           } else {
                              this.align = this.lastAlign;
                           }
                        }
                    } else {
                        this.attributes.put(xml.getAttributeName(i), xml.getAttributeValue(i));
                    }
                }
                
                this.currentTag = name;
                if (name.equals("a")) {
                	this.inAnchor = true;
                	this.childIndex = 0;
                	String url = (String)this.attributes.get(Attrs.ANCHOR[0]);
                	this.currentNode = new Element2();
                	this.currentNode.setAlign(this.align);
                	this.currentNode.setCardId(this.cardId);
                	this.currentNode.setUrl(url);
                	String target = (String)this.attributes.get(Attrs.ANCHOR[2]);
                	int target_behavior = Formats.toInt(target);
                	this.currentNode.setTarget(target_behavior);
                    String accesskey = (String)this.attributes.get(Attrs.ANCHOR[3]);
                    this.currentNode.setAccessKey(accesskey);
                	this.items.add(this.currentNode);
                	this.attributes.clear();
                } else if (name.equals("img")) {
                	addImage();
                } else if (name.equals("anchor")) {
                	// Parse start anchor tag
                	this.inAnchor = true;
                	this.childIndex = 0;
                	this.currentNode = new FormItem();
                	this.currentNode.setAlign(this.align);
                	this.currentNode.setCardId(this.cardId);
                	this.items.add(this.currentNode);
                } else if (name.equals("postfield")) {
                	String _postField_name = (String)this.attributes.get(Attrs.POSTFIELD[0]);
                	String _postField_value = (String)this.attributes.get(Attrs.POSTFIELD[1]);
                	if(_postField_name != null && _postField_value != null) {
                		Parameter fi = new Parameter();
                		fi.setName(_postField_name);
                		fi.setValue(_postField_value);
                		Element lastItem = lastItem();
                		FormItem fiCard = null;
                		// type 6 is a FormItem
                		if(lastItem != null && lastItem.getType() == 6) {
                			fiCard = ((FormItem)lastItem);
                		} else {
                			Event urlEvent = this.page.lastEvent();
                			fiCard = urlEvent.getAction();
                		}
                		fiCard.addParameter(fi);                		
                	}
                	this.attributes.clear();
                } else if (name.equals("p")) {
                	this.lastAlign = this.align;
                	this.setLastAlign(2);
                } else if (name.equals("choosebox")) {
                	ChooseBox cb = new ChooseBox();
                	String choose_name = (String)this.attributes.get(Attrs.CHOOSEBOX[0]);
                	cb.setName(choose_name);
                	this.items.add(cb);
                	this.attributes.clear();
                } else if (name.equals("chooseitem")) {
                	Choice ci = new Choice();
                	String choose_item_id = (String)this.attributes.get(Attrs.CHOOSEITEM[0]);
                	ci.setId(choose_item_id);
                	
                	String choose_item_default = (String)this.attributes.get(Attrs.CHOOSEITEM[1]);
                	boolean defaultState = Formats.toBoolean(choose_item_default);
                	ci.setDefault(defaultState);
                	
                	String choose_item_value = (String)this.attributes.get(Attrs.CHOOSEITEM[2]);
                	ci.setValue(choose_item_value);

                	ChooseBox cb = (ChooseBox)this.items.get(this.items.size()-1);
               		if(cb != null) cb.addChoice(ci);
               		
                	this.attributes.clear();
                } else if (name.equals("input")) {
                	String inputtype = (String)this.attributes.get(Attrs.INPUT[1]);
                	if(inputtype != null) inputtype = inputtype.toLowerCase();
                	if(inputtype == null || inputtype.equals("text") || inputtype.equals("password")) {
	                	InputField field = new InputField();
	                	field.setWidth(this.deck.getWidth());
	                	field.setCardId(this.cardId);
	                	field.setAlign(this.align);
	                	
	                	// input name
	                	String input = (String)this.attributes.get(Attrs.INPUT[0]);
	                	field.setName(input);
	                	
	                	// input type: 0 text, 1 password
	                	byte input_type = 0;
	                    if(inputtype != null && !inputtype.toLowerCase().equals("text")) {
	                    	input_type = 1;
	                    }
	                    field.setInputType(input_type);
	                	
	                    // input default
	                	String input_default = (String)this.attributes.get(Attrs.INPUT[2]);
	                	field.setDefaultValue(input_default);
	                	
	                	// input maxlength
	                	String maxlength = (String)this.attributes.get(Attrs.INPUT[3]);
	                	boolean maxchars = Formats.toBoolean(maxlength);
	                	
	                	input = (String)this.attributes.get(Attrs.INPUT[4]);
	                	int format = Formats.toInt(input);
	                	field.setFormat(format);
	                	
	                	input = (String)this.attributes.get(Attrs.INPUT[5]);
	                	format = Formats.toInt(input);
	                	if(0 == format) format = 255;
	                	field.setMaxLength(format);
	                	
	                	// field value
	                	String field_value = (String)this.attributes.get(Attrs.INPUT[6]);
	                	if(field_value != null) {
	                		boolean value = Formats.toBoolean(field_value);
	                		field.setEditable(value);
	                	}
	                	
	                	this.items.add(field);
	                	this.attributes.clear();
                	}
                } else if (name.equals("select")) {
                	SelectField select = new SelectField();
                	select.setWidth(this.deck.getWidth());
                	select.setAlign(this.align);
                	select.setCardId(this.cardId);
                	
                	// get the name attr of the select element
                	String name_attribute = (String)this.attributes.get(Attrs.SELECT[1]);
                	select.setName(name_attribute);
                	
                	// get the multiple attr of the select element
                	String multiple = (String)this.attributes.get(Attrs.SELECT[0]);
                	boolean isMultiple = Formats.toBoolean(multiple);
                	select.setMultiple(isMultiple);
                	
                	// get the value attr of the select element
                	String value = (String)this.attributes.get(Attrs.SELECT[2]);
                	int value_reference = Formats.toInt(value);
                	select.setDefaultIndex(value_reference);
                	
                	this.items.add(select);
                	this.attributes.clear();
                } else if (name.equals("option")) {
                	SelectField select = (SelectField)lastItem();
                	Option opt = new Option();
                	
                	// get the option's onpick attr
                	String option_onpick = (String)this.attributes.get(Attrs.OPTION[0]);
                	if(option_onpick != null) {
                		opt.setOnpick(true);
                		opt.setValue(option_onpick);
                	} else {
                		opt.setOnpick(false);
                		option_onpick = (String)this.attributes.get(Attrs.OPTION[1]);
                		opt.setValue(option_onpick);
                	}
                	
                	// get the option's selected attr
                	String option_selected = (String)this.attributes.get(Attrs.OPTION[2]);
                	if(option_selected != null) {
                		boolean selected = Formats.toBoolean(option_selected);
                		opt.setSelected(selected);
                		if(selected) select.clearSelection();
                	}
                	
                	// option label from the current text
                	opt.setLabel(xml.getText());
                	
                	// append option
                	select.addOption(opt);
                	
                	// do some cleanup
                	this.attributes.clear();
                } else if (name.equals("go")) {
            	    FormItem tfi = null;
            	    Element lastItem = null;
            	    String href = (String)this.attributes.get(Attrs.GO[0]);
            	    boolean isCard = false;
            	    if(href != null) {
            	    	lastItem = lastItem();
            	    	if(lastItem != null && lastItem.getType() == 6) {
            	    		tfi = (FormItem)lastItem;
            	    	} else {
            	    		lastItem = this.page.lastEvent();
            	    		tfi = new FormItem();
            	    		isCard = true;
            	    	}
            	    	tfi.setUrl(href);
            	    }
            	    String method = (String)this.attributes.get(Attrs.GO[1]);
            	    // method: 0 get, 1 post
            	    if(method == null || method.equals("get")) {
            	    	tfi.setMethod((byte)0);
               	    } else {
            	    	tfi.setMethod((byte)1);
            	    }
            	    
            	    String content_ref = (String)this.attributes.get(Attrs.GO[2]);
            	    boolean contentType = Formats.toBoolean(content_ref);
            	    
            	    if(isCard) {
                	    ((Event)lastItem).setAction(tfi);
            	    }
            	    
            	    // do some cleanup
                	this.attributes.clear();
            	} else if (name.equals("onevent")) {
            		Event t = new Event();
            		t.setCardId(this.cardId);
            		String iType = (String)this.attributes.get(Attrs.ONEVENT[0]);
            		this.page.addEvent(t);
            		this.attributes.clear();
                } else if (name.equals("timer")) {
                	String timingId = (String)this.attributes.get(Attrs.TIMER[0]);
                	Event tao = this.page.lastEvent();
                	// type 7 is an ontimer event
                	if(xml != null && tao.getType() == 7) {
                		tao.setTimeout(Formats.toInt(timingId));
                	}
            	    this.attributes.clear();
                } else if (name.equals("card")) {
                	if(this.pendingPop) {
                		this.endPopCard();
                	}
                	
                	if(this.inCard) {
                		this.endCard();
                	}
                	
                	this.page = new Page();
                	this.items = new ItemList(50);
                	inCard = true;
                	
                	// parse the card attributes
                	// get ID
                	this.cardId = (String)this.attributes.get(Attrs.CARD[0]);
                	if(this.cardId == null || this.cardId.equals("")) this.cardId = "3g_wap";
                	this.page.setId(this.cardId);
                	
                	// get title
                	this.cardTitle = (String)this.attributes.get(Attrs.CARD[1]);
                	if(this.cardTitle == null || this.cardTitle.equals("")) this.cardTitle = "Tanpa Nama";
                	this.page.setTitle(this.cardTitle);
                	
                	if(this.deck.getTitle() == null) this.deck.setTitle(this.cardTitle);
                	
                	String path = (String)this.attributes.get(Attrs.CARD[9]);
                	if(path != null) {
                		String base = path + '/';
                		String fullPath = base + (String)this.attributes.get(Attrs.CARD[8]);
                	}
                	
                	// get ontimeout
                	String ontimeout = (String)this.attributes.get(Attrs.CARD[6]);
                	if((String)this.attributes.get(Attrs.CARD[6]) != null) {
                		addSoftkey((byte)0);
                	} else if((String)this.attributes.get(Attrs.CARD[5]) != null) {
                		addSoftkey((byte)4);
                	} else if((String)this.attributes.get(Attrs.CARD[4]) != null) {
                		addSoftkey((byte)2);
                	}
                	this.attributes.clear();
                } else if(name.equals("html")) {
                	this.page = new Page();
                	this.items = new ItemList(50);
                	inCard = true;
                	this.page.setId(this.deck.getUrl());
                	this.attributes.clear();
                } else if (name.equals("meta")) {
                	String contentType = (String)this.attributes.get(Attrs.META[1]);
                	if(contentType != null) {
                		String charset = "charset=";
                		int fi = contentType.indexOf(charset, 0);
                		if(fi != -1) {
                			contentType.substring(fi+8, contentType.length());
                		}
                	}
                	this.attributes.clear();
            	} else if (name.equals("wml")) {
            		String columnSize = (String)this.attributes.get(Attrs.WML[1]);
            		if(columnSize != null) {
            			this.columns = Integer.parseInt(columnSize);
                	    this.deck.setColumns(this.columns);
            		}
            		String title = (String)this.attributes.get(Attrs.WML[2]);
        			this.deck.setTitle(title);
        			this.attributes.clear();
                } else if(name.equals("template")) {
                	if(this.pendingPop) {
                		this.endPopCard();
                	}
                	
                	this.cardId = "template";
                	this.deck.clearTemplate();
                	TemplateBlock tb = new TemplateBlock();
                	this.deck.setTemplate(tb);
                } else if(name.equals("do")) {
                	FormItem fi = null;
                	
                	// if optional
                	String optional = (String)this.attributes.get(Attrs.DO[2]);
                	boolean isOptional = Formats.toBoolean(optional);
                	if(!isOptional) {
                		
                		// label
	                	String label = (String)this.attributes.get(Attrs.DO[1]);
	                	if(label != null && !label.equals("")) {
		                	TextItem ti = null;
		                	fi = new FormItem();
		                	fi.setCardId(this.cardId);
		                	ti = new TextItem();
		                	ti.setText(label);
		                	fi.setLabel(ti);
		                	this.items.add(fi);
	                	}
                	}
                    this.attributes.clear();
                } else if (name.equals("prev")) {
                	// handled at the end tag
                } else if (this.currentTag.equals("pop")) {
                	/**
                	 * Checks whether current tag is a HOTNEWS
                	 */
                	this.pendingPop = true;
                	this.items = new ItemList(20);
                } else if (this.currentTag.equals("menu")) {
                } else if (this.currentTag.equals("roll")) {
                	/**
                	 * Add new roll item
                	 */
                	RollItem ri = new RollItem();
                	String i_key = (String)this.attributes.get(Attrs.ROLL[0]);
                	Formats.toInt(i_key);
                	i_key = (String)this.attributes.get(Attrs.ROLL[1]);
                	Formats.toInt(i_key);
                	i_key = (String)this.attributes.get(Attrs.ROLL[2]);
                	i_key = (String)this.attributes.get(Attrs.ROLL[3]);
                	
                	/**
                	 * Queue the roll item on the deck
                	 */
                	this.deck.getDecorations().addRoll(ri);
                	this.attributes.clear();
                } else if (this.currentTag.equals("cardtitle")) {
                	CardTitle ce = new CardTitle();
                	String str = (String)this.attributes.get(Attrs.CARDTITLE[0]);
                	ce.setText(str);
                	
                	str = (String)this.attributes.get(Attrs.CARDTITLE[1]);
                	
                	int position = -1;
                	str = (String)this.attributes.get(Attrs.CARDTITLE[2]);
                	if(str!=null) position = Formats.toInt(str);
                	this.deck.getDecorations().addTitle(ce, position);
                	this.attributes.clear();
                } else if (name.equals("br")) {
            		this.setLastAlign(0);
					this.currentTag = "";
                } else if (name.equals("weather")) {
                	WeatherItem we = new WeatherItem();
                	String i_key = null;
                	
                	i_key = (String)this.attributes.get(Attrs.WEATHER[0]);
                	if(null != i_key) {
                		Formats.toInt(i_key);
                	}
                	
                	this.attributes.get(Attrs.WEATHER[1]);
                	this.attributes.get(Attrs.WEATHER[2]);
                	
                	this.attributes.clear();
                } else {
                	this.addTag(false);
                }
    		} else if (type == 3) {
    			// end tag
    			XmlReader xml = this.xmlReader;
    			String name = xml.getName();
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
    			} else if(name.equals("input")) {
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
    				Element el = lastItem();
    				SelectField sf = (SelectField)el;
    				sf.setSelected(sf.getSelectedIndex(), true);
    				this.currentTag = "";
    			} else if (name.equals("card") || name.equals("html")) {
    				this.endCard();
    			} else if (name.equals("pop")) {
    				this.endPopCard();
    			} else if (name.equals("onevent")) {
    				Event t = this.page.lastEvent();
    				if(t.getTimeout()<0) t.setTimeout(100);
    				this.currentTag = "";
    			} else if(name.equals("go")) {
    				Element fi = lastItem();
    				if(fi != null && fi.getType() == 6) {
    					this.currentTag = "anchor";
    				}
                } else if(name.equals("prev")) {
                	FormItem tfi = null;
                	Element fi = lastItem();
                	if(fi.getType() == 6) {
                		tfi = (FormItem)fi;
                		tfi.setUrl("<prev>");
    					this.currentTag = "anchor";
    				}
                } else if(name.equals("refresh")) {
                	FormItem tfi = null;
                	Element fi = lastItem();
                	if(fi.getType() == 6) {
                		tfi = (FormItem)fi;
                		tfi.setUrl("<refresh>");
    					this.currentTag = "anchor";
    				}               	
    			} else if (name.equals("br")) {
    				this.setLastAlign(0);
    				this.currentTag = "";	
                } else if (name.equals("p")) {
                    this.setLastAlign(2);
    				this.align = 0;
    				this.lastAlign = this.align;
    				this.currentTag = "";
                } else if (name.equals("wml")) {
                    this.currentTag = "";
                } else {
    				this.currentTag = name;
    				this.addTag(true);
    				this.currentTag = "";
    			}
    		} else if (type == 4) {
    			// text
    			XmlReader xml = this.xmlReader;
    			
    			boolean t = false;
				try {
					t = xml.advance();
				} catch (ParseException e) {}

    			if(!t) {
    				if (!currentTag.equals("")) {
    					if (this.inAnchor) {
    							if (this.childIndex == 0) {
    								this.currentNode.setLabel(this.readText());
    							} else {
    								Element2 node = copyElement(this.currentNode);
                					node.setLabel(this.readText());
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
    			XmlReader xml = this.xmlReader;
    			this.currentTag = "";
    			if(this.items!=null) {
        			String x = xml.getText();
        			if(x != null) {
            			TextItem ti = new TextItem();
            			ti.setAlign(this.align);
            			ti.setCardId(this.cardId);
            			ti.setText(x);
            			ti.setBreak(1);
            			this.items.add(ti);
        			}
        			this.attributes.clear();
    			}
    		} else if (type == 1) {
    			/**
    			 * End of document. Cleanup
    			 */
    			if(this.deck!=null) this.deck.finish();
    			if(this.inCard) endCard();
    			return true;
    		}
    		try {
				type = this.xmlReader.next();
			} catch (ParseException e2) {
			} catch (IOException e2) {
				// a read error ends the document
				type = 1;
			}
    	}
    	return false;
    }
    
    private void setLastAlign(int total) {
    	Element fi = null;
    	if(null != this.items && this.items.size() > 0) {
    		fi = lastItem();
    		if(null != fi) {
    			fi.setBreak(total);
    		}
    	}
    }
    
    private TextItem readText() {
        String readText = this.xmlReader.getText().trim();
        if (readText != null && !(readText.equals(""))) {
        	TextItem item = new TextItem();
        	item.setAlign(this.align);
        	item.setCardId(this.cardId);
        	item.setText(readText);
	        return item;
		} else {
			return null;
		}
	}
    
    private void addText(XmlReader xml) {
    	if(this.currentTag.equals("option")) {
    		String opt_head = xml.getText().trim();
    		if(opt_head != null && !opt_head.equals("")) {
	    		SelectField sf = (SelectField)lastItem();
	    		ItemList ao = sf.getOptions();
	    		if(null != ao && ao.size()>0) {
	    			Option op = (Option)ao.get(ao.size()-1);
	    			if(null != op) op.setLabel(opt_head);
	    		}
    		}
    	} else {
    		TextItem item = readText();
    		if(item!=null) this.items.add(item);
    	}
		this.attributes.clear();
	}
    
    private void addImage() {
    	ImageItem ii = new ImageItem();
    	ii.setAlign(this.align);
    	ii.setCardId(this.cardId);
    	String p = (String)this.attributes.get(Attrs.IMG[0]);
    	String q = (String)this.attributes.get(Attrs.IMG[8]);
        Image image = null;
        boolean isLocalSrc = Formats.toBoolean((String)this.attributes.get(Attrs.IMG[7]));
        if (p != null && !p.equals("")) {
    		if (!isLocalSrc) {
    			image = this.deck.getImage((Object)p);
    			if(image != null) ii.setImage(image);
    		} else {
    			try {
					image = Image.createImage(p);
				} catch (IOException e) {}
				ii.setImage(image);
    		}
    	} else {
			ii.setStatus((byte)-1);
		}
		String alt = (String)this.attributes.get(Attrs.IMG[1]);
		if (alt == null || alt.equals("")) alt = "Gambar";
		
		ii.setAlt(alt);
	    	
	    String vrelevantParameter = (String)this.attributes.get(Attrs.IMG[4]);
	    int vrelevant = 0;
	    if(vrelevantParameter!=null&&!vrelevantParameter.equals("")) {
	    	vrelevant = Formats.toInt(vrelevantParameter);
	    }
	    ii.setVerticalSpace(vrelevant);
	    	        
	    String hrelevantParameter = (String)this.attributes.get(Attrs.IMG[3]);
	    int hrelevant = 0;
	    if(hrelevantParameter!=null&&!hrelevantParameter.equals("")) {
	    	hrelevant = Formats.toInt(hrelevantParameter);
	    }
	    ii.setHorizontalSpace(hrelevant);
	        
		if(this.inAnchor) {
    		if (this.childIndex == 0) {
				this.currentNode.setLabel(ii);
			} else {
				Element2 node = copyElement(this.currentNode);
				node.setLabel(ii);
				this.items.add(node);
			}
			this.childIndex++;
		} else {
			this.items.add(ii);
		}
		this.attributes.clear();
	}
    
    private static Element2 copyElement(Element2 node) {
	    Element2 copiedNode = new Element2();
		copiedNode.setCardId(node.getCardId());
		copiedNode.setUrl(node.getUrl());
		copiedNode.setAlign(node.getAlign());
		if (node.getType() == 6) {
			ItemList formItemChildren = ((FormItem)node).getChildren();
			for (int j = 0; j < formItemChildren.size(); ++j) {
				((FormItem)node).addParameter((Parameter)formItemChildren.get(j));
			}

		}
		return copiedNode;
	}
    
    private Element lastItem() {
		Element fi = null;
		if((fi = (Element)this.items.last())!=null) {
			return fi;
		} else return fi;
	}

	/**
	 * Adds a softkey event for the card: 0 takes CARD[6], 1 CARD[5], 2 CARD[4].
	 */
	private void addSoftkey(byte cardSoftkey) {
		Event to = new Event();
		to.setCardId(this.cardId);
	    String ref = null;
		if(cardSoftkey == 0) {
		    ref = (String)this.attributes.get(Attrs.CARD[6]);
		} else if(cardSoftkey == 1) {
		    ref = (String)this.attributes.get(Attrs.CARD[5]);
		} else if(cardSoftkey == 2) {
		    ref = (String)this.attributes.get(Attrs.CARD[4]);
		}
		if(ref != null) {
    		FormItem fi = new FormItem();
    		fi.setUrl(ref);
    		fi.setMethod((byte)0);
			to.setAction(fi);
		}
		if(cardSoftkey == 1 || cardSoftkey == 2) {
			if(to.getTimeout() < 0) to.setTimeout(100);
		}
		this.page.addEvent(to);
		this.attributes.clear();
    }
    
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

		TextItem item = new TextItem();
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
			TextItem ti = new TextItem();
			ti.setText(this.deck.getTitle());
			this.items.add(ti);
		}
		
		this.page.setItems(this.items);
		this.page.setCache(null);
		
		ItemList orderedTextRow = null;
        try {
        	orderedTextRow = LayoutEngine.getInstance().setup(this.items, null, 0, 0, 0, this.deck.getWidth());
        } catch(Exception e) {}
		
		this.page.setLines(orderedTextRow);
		if(null != this.deck) this.deck.addPage(this.page);
		this.page = null;
		
		this.currentTag = "";
		this.inCard = false;
	}
	
	private void endPopCard() {
		/**
		 * Builds the hot news page and lays out its items.
		 */
		Page page = new Page();
		if(items.size() == 0) {
			TextItem ti = new TextItem();
			ti.setText("Tak ada Hot News. Ke halaman，telusuri konten lainnya.");
			items.add(ti);
		}
		
		page.setItems(this.items);
		
		ItemList orderedTextRow = null;
        try {
        	orderedTextRow = LayoutEngine.getInstance().setup(this.items, null, 0, 0, Layout2.PX_RIGHT, 0);
        } catch(Exception e) {}
		
		page.setLines(orderedTextRow);
		this.deck.setPopPage(page);
		this.pendingPop = false;
		this.items = null;
		this.currentTag = "";
	}
}
