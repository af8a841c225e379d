/*
 * Turns a server response into parser state and store updates by walking the pull events of a
 * MarkupParser in one loop. Boolean "in..." fields record which element is open, and they decide
 * where each start tag, end tag or text goes: into pageText for the meta section, into the current
 * FormRequest for content, into chunkBuffer for a message chunk, or into fields that a matching
 * end tag later commits to MessageStore. Content forms, top-level actions and meta values end up
 * in the attributes table. Sync operations run only after a mirage_response and a mirage_header
 * start tag have both succeeded. Each page, meta, response, header and body section is processed
 * at most once per instance.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This class is used to parse WAML response from a mirage server
 */

public class MirageResponseParser  {
	
	public boolean ready = true;
	/**
	 * Created by the first waml_page start tag. It collects the page version, the attachment id,
	 * meta values, finished content forms keyed by name, and top-level actions keyed by name. The
	 * meta branches that write to it rely on waml_page having run first.
	 */
	public Hashtable attributes;
	public String failReason;
	/**
	 * Set when a mirage_header start tag reports "fail" or "iderr".
	 */
	public boolean headerFailed;
	private FormRequest currentContent;
	private ChatEntry currentOption;
	private ChatEntry currentAction;
	private ChatEntry currentInput;
	private ChatEntry currentLink;
	/**
	 * Counts mesg elements read by readMessage during all parses on this instance.
	 */
	public int messageCount = 0;	
	/**
	 * Stays at -1 when the stream entry point is used. In that case progress reporting is skipped.
	 */
	private int totalLength = -1;
	/**
	 * Holds the trans_id read at a start tag so that the matching end tag can pass it to
	 * MessageStore. clearItem resets it to null.
	 */
	private String transId;
	private String itemId;
	private String userName;
	private String unreadCount;
	private String visibleFlag;
	private String moderatorFlag;
	private String memberVisibleFlag;
	private String blockFlag;
	private String syncFlag;
	/**
	 * Bitmask built by readUserInfo: 0x01 visible, 0x02 member visible, 0x08 moderator.
	 */
	private byte flags;
	private String fullName;
	/**
	 * Recipient names, each followed by " ,". The trailing comma is removed when the to element
	 * ends.
	 */
	private StringBuffer toNames;
	private StringBuffer ccNames;
	public String attachmentName;
	
	/**
	 * Collects the markup and text of the current message_chunk. It is turned into messageResult
	 * only when the chunk mode is "succ".
	 */
	private StringBuffer chunkBuffer;
	private long messageId;
	private String messageType;
	private String chunkMode;
	private String reasonText;
	
	private boolean inChunk;
	private StringBuffer fromText;
	private StringBuffer dateText;
	/**
	 * These five flags are only ever set to true, by isDuplicateSection. A second occurrence of a
	 * section is therefore ignored for the rest of the instance's life.
	 */
	private boolean pageSeen;
	private boolean metaSeen;
	private boolean responseSeen;
	private boolean headerSeen;
	private boolean bodySeen;
	/**
	 * Summary messages gathered under one *_message element and handed to
	 * MessageStore.storeMessages when that element closes.
	 */
	private Vector messages;
	/**
	 * When true, the parser keeps tags unchanged while the meta section is open.
	 */
	public boolean skipMarkup;
	/**
	 * HTML text built from the meta section: the body text and copied tags, then sender,
	 * recipients and date labels added as their elements close.
	 */
	public StringBuffer pageText;
	public String fanFollowing;
	/**
	 * After a successful chunk it holds two elements: the message id as a Long, then the chunk
	 * text.
	 */
	public Vector messageResult;
	/**
	 * One "id:type:reason" string per summary whose mode was "fail".
	 */
	public Vector failures;
	/**
	 * Unread counts keyed by "item:type", for example "17:3" for a blog item 17.
	 */
	public Hashtable unreadCounts;
	boolean internal;
	private boolean inPage,inMeta,responseOk,headerOk,inBody;
	private boolean inContent,inSelect,inOption,inAction,inInput,inLinkForm,inTitle,inAuthor,inDate,inMesg,mesgIdFlag;
	private boolean inTo,inU,inC,inB,inM,shareChan,shareBlog,inviteComm;
	private boolean inFrom,inDateTag,inAttachment;
	
	
	/**
	 * Records the byte length so that the main loop can report progress as a percentage of the
	 * input consumed.
	 */
	public void parse(byte[] aResponse) throws Exception {
		
		totalLength = aResponse.length;
		
		ByteArrayInputStream dataStream = new ByteArrayInputStream(aResponse);		
		Utf8Reader reader = new Utf8Reader(dataStream,"UTF-8");		
		parse(reader);  	
	}

	/**
	 * Leaves totalLength unchanged, because a stream has no known length.
	 */
	public void parse(InputStream inputStream) throws Exception {
		Utf8Reader reader = new Utf8Reader(inputStream,"UTF-8");		
		parse(reader);
	}
	
	/**
	 * Dispatches each event on its type and tag name. Branch order matters: the specific tag
	 * checks come first, and any other tag falls through to the generic copy branches for meta,
	 * content or chunk, in that order of priority.
	 */
	private void parse(Reader aReader) throws Exception {
			
		MarkupParser parser = new MarkupParser(aReader);
		parser.relaxed = true;
		parser.resolveEntities = true;
		
		String tagName,resultValue;
		
		while (parser.next() != MarkupParser.END_DOCUMENT) {
			// For example, a parser position of 500 in a 2000-byte response reports 25.
			if (totalLength != -1)
				ThreadManager.getInstance().setMaxProgress(parser.getPosition() * 100 / totalLength);

			if (parser.getEventType() == MarkupParser.START_TAG) {
				tagName = parser.getName();

				if (tagName.equals("waml_page")) {
					if (isDuplicateSection(tagName)) continue;
					// A page opens only while no successful response is open. Once responseOk is
					// set, a later waml_page leaves inPage unchanged.
					if (!responseOk) {
						if (attributes == null) {
							attributes = new Hashtable();
						}
						inPage = true;
						resultValue = parser.getAttribute("version");
						attributes.put("version",resultValue);
					} else {
						if (inBody) continue;
					}
				} else if (tagName.equals("waml_meta") && inPage) {
					if (isDuplicateSection(tagName)) continue;
					inMeta = true;
					if (skipMarkup) {
						parser.keepTags = true;
					}
					pageText = new StringBuffer();
				} else if (tagName.equals("mirage_response")) {
					if (isDuplicateSection(tagName)) continue;
					resultValue = parser.getAttribute("mode");
					// Both failure modes record the reason and keep responseOk false, so every
					// branch gated on responseOk is skipped. "iderr" goes further and aborts the
					// whole parse with an exception.
					if ((resultValue != null) && ((resultValue.equals("fail") || resultValue.equals("iderr")))) {
						failReason = parser.getAttribute("reason");
						responseOk = false;
						if (resultValue.equals("iderr")) {
							throw new Exception(Viewer.ID_ERROR_MESSAGE);
						}
						continue;
					}
					responseOk = true;
					// Passed to MessageStore.storeMessages when each summary element closes.
					fanFollowing = parser.getAttribute("fan_following");
				} else if (tagName.equals("mirage_header")) {
					if (isDuplicateSection(tagName)) continue;
					resultValue = parser.getAttribute("mode");
					if ((resultValue != null) && ((resultValue.equals("fail") || resultValue.equals("iderr")))) {
						headerFailed = true;
						headerOk = false;
						if (resultValue.equals("iderr")) {
							throw new Exception(Viewer.ID_ERROR_HEADER);
						}
						continue;
					}
					headerOk = true;
				} else if (tagName.equals("mirage_body") && responseOk) {
					if (isDuplicateSection(tagName)) continue;
					inBody = true;
				} else if (tagName.equals("internal") && inMeta) {
					internal = true;
				} else if (tagName.equals("from") && inMeta) {
					inFrom = true;
					// The sender label comes first, and the sender text is appended to it. The
					// whole buffer is added to pageText when the meta section closes.
					fromText = new StringBuffer("<BR/><BR/><B><font color=\"#87197D\">Sent by : </font></B>");
				} else if (tagName.equals("date") && inMeta) {
					inDateTag = true;
					// The date text follows this " - " separator. Whichever of b, m, to or the end
					// of meta comes first consumes dateText and sets it to null, so the date is
					// printed once.
					dateText = new StringBuffer(" - ");
				} else if (tagName.equals("attachment") && inMeta) {
					inAttachment = true;
					resultValue = parser.getAttribute("id");
					attachmentName = parser.getAttribute("name");
					attributes.put("attachment",resultValue);
				} else if (tagName.equals("to") && inMeta) {
					inTo = true;
					// Starting a new to element discards names left over from an earlier one.
					toNames = null;
					ccNames = null;
				} else if (tagName.equals("u") && inTo && inMeta) {
					inU = true;
					if (toNames == null) {
						toNames = new StringBuffer("");
					}
					resultValue = parser.getAttribute("name");
					// With names "a" and "b" this gives "a ,b ,". At the end tag the final comma
					// is deleted, leaving "a ,b ".
					toNames.append(resultValue +" ,");
				} else if (tagName.equals("c") && inTo && inMeta) {
					inC = true;
					if (ccNames == null) {
						ccNames = new StringBuffer("");
					}
					resultValue = parser.getAttribute("name");
					ccNames.append(resultValue+" ,");
				} else if (tagName.equals("b") && inTo && inMeta) {
					inB = true;
					resultValue = parser.getAttribute("name");
					// Emits the posted-on label at once and attaches a pending date right after
					// it.
					pageText.append("<BR/><BR/><B><font color=\"#87197D\">Posted on : </font></B>"+resultValue);
					if (dateText != null) {
						pageText.append(dateText);
						dateText = null;
					}
				} else if (tagName.equals("m") && inTo && inMeta) {
					inM = true;
					resultValue = parser.getAttribute("name");
					pageText.append("<BR/><BR/><B><font color=\"#87197D\">Comment Posted On Mess : </font></B>"+resultValue);
					if (dateText != null) {
						pageText.append(dateText);
						dateText = null;
					}
				} else if (tagName.equals("share_chan") && inMeta) {
					shareChan = true;
				} else if (tagName.equals("share_blog") && inMeta) {
					shareBlog = true;
				} else if (tagName.equals("invite_comm") && inMeta) {
					inviteComm = true;
				} else if (tagName.equals("mesg_id") && inMeta) {
					mesgIdFlag = true;					
				} else if (tagName.equals("reminder_res") ) {
					resultValue = parser.getAttribute("mode");
					// The login info is updated only on "succ" when both text and link are present
					// and the text is non-empty.
					if (resultValue.equals("succ")) {
						String status = parser.getAttribute("text");
						String statusUrl = parser.getAttribute("link");
						if ((status != null) && (statusUrl != null) && (status.length() > 0)) {
							ContentScreen.instance().setLoginInfo(status,statusUrl);
						}
					}
				} else if (tagName.equals("waml_content")  && !inContent && inPage) {
					inContent = true;
					currentContent =  createContent(parser);
				} else if (tagName.equals("select") && inContent) {
					inSelect = true;
					// select only records its name, label and icon on the content. The options
					// come from the option elements inside it.
					currentContent.selectName = parser.getAttribute("name");
					currentContent.selectLabel = parser.getAttribute("label");
					currentContent.selectIcon = parser.getAttribute("icon");
				} else if (tagName.equals("option") && inSelect && !inOption) {
					inOption = true;
					if (currentContent.options == null) {
						// The options vector is created here, before any option is added at its
						// end tag.
						currentContent.options = new Vector(5,3);
					}
					currentOption = createOption(parser);
				} else if (tagName.equals("waml_action") && !inAction) {
					inAction = true;
					currentAction = createAction(parser);
				} else if (tagName.equals("input") && !inInput) {
					inInput = true;
					currentInput = createInput(parser);
				} else if (tagName.equals("a") && inContent) {
					// In form content a link becomes an item of type 4 whose label is filled from
					// its text. In html content the tag is copied into the markup. Other parse
					// types drop the start tag.
					if (currentContent.parseType.equals("form")) {
						inLinkForm = true;
						currentLink = new ChatEntry(parser.getAttribute("waml_action"),(byte)4);
					} else if (currentContent.parseType.equals("html")) {
						if (currentContent.content == null) {
							currentContent.content = new String();
						}
						StringBuffer entryText =  new StringBuffer(currentContent.content);
						appendTag(parser,tagName,entryText,true);
						currentContent.content = entryText.toString();												
					}
				} else if (tagName.equals("BR") && inContent && currentContent.parseType.equals("form")) {
					// In form content a BR becomes a placeholder item so that the form keeps its
					// line break. In other parse types BR reaches the generic copy branch.
					ChatEntry newEntry = new ChatEntry("BR","BR",null,"BR",null,null,null,null);
					if (currentContent.items == null) {
						currentContent.items = new Vector(5,3);
					}
					currentContent.items.addElement(newEntry);						
				} else if (tagName.equals("waml_title")) {
					inTitle = true;					
				} else if (tagName.equals("waml_date")) {
					inDate = true;					
				} else if (tagName.equals("waml_author")) {
					inAuthor = true;					
				} else if (tagName.equals("channel_message")) {
					// The type codes match storeUmesgCount and readUserInfo: 0 contact, 1 inbox, 2
					// channel, 3 blog, 4 community.
					parseMessageSummary(parser,(byte)2);
					
				} else if (tagName.equals("blog_message")) {
					parseMessageSummary(parser,(byte)3);
					
				} else if (tagName.equals("community_message")) {
					parseMessageSummary(parser,(byte)4);
				} else if (tagName.equals("contact_message")) {
					parseMessageSummary(parser,(byte)0);
					
				} else if (tagName.equals("inbox_message")) {
					parseMessageSummary(parser,(byte)1);				
				} else if (tagName.equals("mesg") && !inMesg) {					
					// readMessage consumes events up to and including the closing mesg tag. It
					// adds to the messages vector, which must have been created by a successful
					// summary start tag before it.
					inMesg = true;
					Message message = readMessage(parser);
					messages.addElement(message);
					messageCount++;					
				} else if (tagName.equals("chan_umesgcount") && responseOk) {
					storeUmesgCount(parser,(byte)2);
				} else if (tagName.equals("blog_umesgcount") && responseOk) {	
					storeUmesgCount(parser,(byte)3);
				} else if (tagName.equals("inbox_umesgcount") && responseOk) {
					storeUmesgCount(parser,(byte)1);
				} else if (tagName.equals("contact_umesgcount") && responseOk) {
					storeUmesgCount(parser,(byte)0);					
				} else if (tagName.equals("community_umesgcount") && responseOk) {
					storeUmesgCount(parser,(byte)4);
				} else if (tagName.equals("full_sync_begin") && responseOk && headerOk) {
					transId = parser.getAttribute("trans_id");
					String num = parser.getAttribute("num");
					String user = parser.getAttribute("user");
					String password = parser.getAttribute("pass");					
					// The deviceid, num, user and pass attributes feed the store rebuild. The
					// rebuild must happen before initAccount, which uses the new trans_id as a
					// number.
					long deviceId = Long.parseLong(parser.getAttribute("deviceid")) ;
					MessageStore.rebuildStores(deviceId);
					MessageStore.initAccount(Long.parseLong(transId),user,password,num);
					
					// The refresh flag stays true from full_sync_begin until full_sync_end clears
					// it.
					ContentScreen.instance().setRefreshFlag(true);
				} else if (tagName.equals("full_sync_end") && responseOk && headerOk) {
					transId = parser.getAttribute("trans_id");
					ContentScreen.instance().setRefreshFlag(false);
					MessageStore.resetNum(Long.parseLong(transId));
				} else if (tagName.equals("login_info") && responseOk && headerOk) {
					MessageStore.saveCredentials(parser.getAttribute("user"), parser.getAttribute("pass"));
				} else if (tagName.equals("cache_update") && responseOk && headerOk) {
					resultValue = parser.getAttribute("trans_id");
					String url = parser.getAttribute("url");
					String value = parser.getAttribute("value");					
					// Here the trans_id is parsed as a short, so values above 32767 throw
					// NumberFormatException.
					MessageStore.cachePage(Short.parseShort(resultValue), url, value);
				} else if (tagName.equals("inbox_add") && responseOk && headerOk) {
					readUserInfo(parser,(byte)1);
				} else if (tagName.equals("chan_add") && responseOk && headerOk) {
					readUserInfo(parser,(byte)2);
				} else if (tagName.equals("blog_add") && responseOk && headerOk) {
					readUserInfo(parser,(byte)3);
				} else if (tagName.equals("community_add") && responseOk && headerOk) {
					readUserInfo(parser,(byte)4);
				} else if (tagName.equals("contact_add") && responseOk && headerOk) {
					readUserInfo(parser,(byte)0);
				} else if (tagName.equals("chan_del") && responseOk && headerOk) {
					readItemId(parser);
				} else if (tagName.equals("blog_del") && responseOk && headerOk) {
					readItemId(parser);
				} else if (tagName.equals("community_del") && responseOk && headerOk) {
					readItemId(parser);
				} else if (tagName.equals("contact_del") && responseOk && headerOk) {
					readItemId(parser);
				} else if (tagName.equals("chan_settings") && responseOk && headerOk) {
					readSettings(parser);
				} else if (tagName.equals("blog_settings") && responseOk && headerOk) {
					readSettings(parser);
				} else if (tagName.equals("community_settings") && responseOk && headerOk) {
					readSettings(parser);
				} else if (tagName.equals("contact_settings") && responseOk && headerOk) {
					readSettings(parser);
				} else if (tagName.equals("inbox_mesg_transaction") && responseOk && headerOk) {
					// The record number is chosen first. createMessage then sets transId from this
					// tag's trans_id, which appendMessage uses.
					int recordNumber =  MessageStore.getRecordNumber((byte)1,MessageStore.firstUnreadId());
					Message message = createMessage(parser,recordNumber);
					MessageStore.appendMessage(Long.parseLong(transId),message,recordNumber);
				} else if (tagName.equals("message_chunk") && responseOk && inBody) {
					inChunk = true;
					// The chunk's id, type, mode and reason are read before its contents arrive.
					// With keepTags set, the nested tags reach the chunk branches below unchanged.
					readChunkInfo(parser);
					parser.keepTags = true;// Keep all tags					
				} else if (tagName.equals("IMG") && inContent) {
					resultValue = parser.getAttribute("SRC");
					if (inContent) {
						// Form content stores the image source as an item of type 6. Other content
						// copies the IMG tag with escaped attributes.
						if (currentContent.parseType.equals("form")) {
							ChatEntry newEntry = new ChatEntry(resultValue,(byte)6);
							if (currentContent.items == null) {
								currentContent.items = new Vector(5,3);
							}
							currentContent.items.addElement(newEntry);
						} else {
							if (currentContent.content == null) {
								currentContent.content = new String();
							}	
							StringBuffer entryText =  new StringBuffer(currentContent.content);
							appendTag(parser,tagName,entryText,true);	
							currentContent.content = entryText.toString();							
						} 
					} else if (inChunk) {
						if (chunkBuffer == null) {
							chunkBuffer = new StringBuffer();
						}
						appendTag(parser,tagName,chunkBuffer,true);
					}
				} else if (tagName.equals("IMG") && inChunk) {
					// Reached only when an image appears inside a chunk but outside content. The
					// source is stripped of HTML and queued for loading.
					resultValue = parser.getAttribute("SRC");
					resultValue = ContentScreen.instance().stripHtml(resultValue);
					ThreadManager.getInstance().queueImage(resultValue);
					if (inContent) {
						if (currentContent.content == null) {
							currentContent.content = new String();
						}		
						StringBuffer entryText =  new StringBuffer(currentContent.content);
						appendTag(parser,tagName,entryText,true);	
						currentContent.content = entryText.toString();
					} else if (inChunk) {
						if (chunkBuffer == null) {
							chunkBuffer = new StringBuffer();
						}
						// Attribute values are written as received here, without the escapeXml
						// step used by the other copy branches.
						appendTag(parser,tagName,chunkBuffer,false);
					}				
				} else if (inMeta) {	
					if (pageText == null) {
						pageText = new StringBuffer();
					}
					appendTag(parser,tagName,pageText,true);									
				} else if (inContent) {
					// Content strings are immutable, so each copied tag is built in a StringBuffer
					// and stored back. It goes into the title while waml_title is open, otherwise
					// into the content.
					if (inTitle) {
						if (currentContent.title == null) {
							currentContent.title = new String();
						}
						StringBuffer entryText =  new StringBuffer(currentContent.title);
						appendTag(parser,tagName,entryText,true);
						currentContent.title = entryText.toString();						
					} else {
						if (currentContent.content == null) {
							currentContent.content = new String();
						}	
						StringBuffer entryText =  new StringBuffer(currentContent.content);
						appendTag(parser,tagName,entryText,true);
						currentContent.content = entryText.toString();						
					}
				} else if (inChunk) {
					if (chunkBuffer == null) {
						chunkBuffer = new StringBuffer();
					}
					appendTag(parser,tagName,chunkBuffer,true);
				}
			} else if (parser.getEventType() == MarkupParser.END_TAG) {			
				tagName = parser.getName();
				if (tagName.equals("waml_page")) {					
					inPage = false;
				} else if (tagName.equals("waml_meta")) {				
					inMeta = false;										
					if (skipMarkup) {
						parser.keepTags = false;
					}
					boolean fromBoolean = false;
					// The sender block comes first. The date gets its own "Date" label only when
					// no sender was seen. The result is appended after the text already in
					// pageText.
					StringBuffer startOfPage = new StringBuffer("");
					if (fromText != null) {
						fromBoolean = true;
						startOfPage.append(fromText);						
					}
					if (dateText != null) {
						if (!fromBoolean) {
							startOfPage.append("<BR/>Date : ");
						}
						startOfPage.append(dateText);						
					}					
					if (pageText != null) {
						pageText.append(startOfPage);
					} else {
						pageText = startOfPage;
					} 				
				} else if (tagName.equals("from") && inMeta) {		
					inFrom = false;
				} else if (tagName.equals("attachment") && inMeta) {
					inAttachment = false;
				} else if (tagName.equals("date") && inMeta) {
					inDateTag = false;					
				} else if (tagName.equals("mesg_id") && inMeta) {
					mesgIdFlag = false;
				} else if (tagName.equals("to") && inMeta) {	
					inTo = false;
					// The sent-to list is written first. cc names then follow it after ", ", or
					// appear under a posted-on label if there was no to name. For example, to
					// names a and b with cc x give "a ,b , x ". A pending date comes last, with a
					// "Date" label only when neither list was present.
					boolean fromBoolean = false;
					boolean toBoolean = false;
					if (toNames != null) {
						fromBoolean = true;							
						toNames.deleteCharAt(toNames.length() - 1);
						pageText.append("<BR/><BR/><B><font color=\"#87197D\">Sent to : </font></B>");
						pageText.append(toNames); 
						toNames = null;
					} 
					if (ccNames != null) {
						ccNames.deleteCharAt(ccNames.length() - 1);
						toBoolean = true;
						if (!fromBoolean) {
							pageText.append("<BR/><BR/><B><font color=\"#87197D\">Posted on : </font></B>");
						} else {	
							pageText.append(", ");
						}	
						pageText.append(ccNames);
						ccNames = null;
					}
					if (dateText != null) {
						if (!fromBoolean && !toBoolean) {
							pageText.append("<BR/><B><font color=\"#87197D\">Date : </font></B>" + dateText);
						} else {	
							pageText.append(dateText);														
						} 	
						dateText = null;
					} 
				} else if (tagName.equals("u") && inMeta) {	
					inU = false;
				} else if (tagName.equals("b") && inMeta) {	
					inB = false;
				} else if (tagName.equals("m") && inMeta) {	
					inM = false;
				} else if (tagName.equals("c") && inMeta) {	
					inC = false;															
				} else if (tagName.equals("share_chan") && inMeta) {	
					shareChan = false;
				} else if (tagName.equals("share_blog") && inMeta) {					
					shareBlog = false;						
				} else if (tagName.equals("mesg_id") && inMeta) {					
					mesgIdFlag = false;	
				} else if (tagName.equals("invite_comm") && inMeta) {					
					inviteComm = false;										
				} else if (tagName.equals("mirage_response")) {					
					responseOk = false;					
				} else if (tagName.equals("mirage_header")) {					
					headerOk = false;					
				} else if (tagName.equals("waml_content")) {
					// Content that ends after its page has closed is discarded. Otherwise it is
					// stored under its name, replacing any earlier content with the same name.
					if (inPage) {
						// Image content arrives as text. It is decoded to bytes and turned into an
						// Image, then the text is dropped to free memory.
						if (currentContent.parseType.equals("image")) {
							if (currentContent.content != null) {
								byte[] data = ContentScreen.decodeData(currentContent.content);
								currentContent.image = Image.createImage(data,0,data.length);	
								data = null;
								currentContent.content = null;
							}														
						}
						attributes.put(currentContent.name,currentContent);
					}
					inContent = false;					
					currentContent = null;
				} else if (tagName.equals("select")) {					
					inSelect = false;				
				} else if (tagName.equals("option")) {					
					// An option is kept only while content is still open. The options vector it
					// goes into was created at the option start tag.
					if (inContent) {
						currentContent.options.addElement(currentOption);
					}
					inOption = false;
					currentOption = null;
				} else if (tagName.equals("waml_action")) {
					// The action attaches to the innermost open container: an option, else
					// content. At top level, actions marked special because they have no link are
					// dropped, and the rest are stored by name.
					if (inOption) {					
						if (currentOption.actions == null) {
							currentOption.actions = new Vector(3,2);
						}
						currentOption.actions.addElement(currentAction);
					} else if (inContent) {
						if (currentContent.actions == null) {
							currentContent.actions = new Vector(5,3);
						}
						currentContent.actions.addElement(currentAction);
					} else {						
						if (!currentAction.special) {
							attributes.put(currentAction.name,currentAction);
						}
					} 
					inAction = false;
					currentAction = null;
				} else if (tagName.equals("input")) {
					inInput = false;
					// Hidden inputs set hasHidden on their container. Button inputs in content
					// also add their label to the buttons list. An input outside both option and
					// content is discarded.
					if (inOption) {						
						if (currentOption.inputs == null) {
							currentOption.inputs = new Vector(3,2);
						}	
						currentOption.inputs.addElement(currentInput);
						if (currentInput.type.equals("hidden")) {
							currentOption.hasHidden = true;
						}												
					} else if (inContent) {
						if (currentContent.items == null) {
							currentContent.items = new Vector(5,3);
						}	
						currentContent.items.addElement(currentInput);
						if (currentInput.type.equals("hidden")) {
							currentContent.hasHidden = true;
						} else if (currentInput.type.equals("button")) {
							if (currentContent.buttons == null) {
								currentContent.buttons = new Vector(4,3);
							}	
							currentContent.buttons.addElement(currentInput.label);
						}
					} 					
					currentInput = null;
				} else if (tagName.equals("a") && inLinkForm) {
					// A form link acts as both an item and a button. Its label is the last text
					// seen inside the link.
					if (inContent) {
						if (currentContent.items == null) {
							currentContent.items = new Vector(5,3);
						}
						currentContent.items.addElement(currentLink);
						if (currentContent.buttons == null) {
							currentContent.buttons = new Vector(4,3);
						}
						currentContent.buttons.addElement(currentLink.label);						
					}
					inLinkForm = false;
					currentLink = null;					
				} else if (tagName.equals("mirage_body")) {
					inBody = false;
				} else if (tagName.equals("channel_message")) {					
					// Each summary element stores its collected messages when it closes and then
					// clears the vector. A failed summary stores nothing.
					if (messages != null) {						
						MessageStore.storeMessages(messages,fanFollowing);	
						messages = null;
					}					   
				} else if (tagName.equals("blog_message")) {					
					if (messages != null) {						
						MessageStore.storeMessages(messages,fanFollowing);
						messages = null;	
					}					   
				} else if (tagName.equals("community_message")) {					
					if (messages != null) {						
						MessageStore.storeMessages(messages,fanFollowing);
						messages = null;	
					}					   
				} else if (tagName.equals("contact_message")) {					
					if (messages != null) {						
						MessageStore.storeMessages(messages,fanFollowing);
						messages = null;	
					}					   
				} else if (tagName.equals("inbox_message")) {					
					if (messages != null) {
						MessageStore.storeMessages(messages,fanFollowing);
						messages = null;	
					}					   
				} else if (tagName.equals("waml_title")) {	
					// Titles of list content are reduced to plain text once the whole title has
					// been gathered.
					if ((currentContent.title != null) && (currentContent.parseType.equals("list"))) {
						currentContent.title = ContentScreen.instance().stripHtml(currentContent.title);	
					}					
					inTitle = false;					
				} else if (tagName.equals("waml_date")) {					
					inDate = false;					
				} else if (tagName.equals("waml_author")) {					
					inAuthor = false;					
				} else if (tagName.equals("mesg") && inMesg) {
					inMesg = false;
				} else if (tagName.equals("login_info") && inMeta && responseOk && headerOk) {					
				} else if (tagName.equals("inbox_add") && responseOk && headerOk) {
					// The fields read by readUserInfo at the start tag are committed here. Add,
					// delete and settings elements share these fields, so one must close before
					// the next opens.
					MessageStore.addEntry(Short.parseShort(transId),Long.parseLong(itemId),userName,fullName,flags,(byte)1,unreadCount);					
				} else if (tagName.equals("chan_add") && responseOk && headerOk) {
					MessageStore.addEntry(Short.parseShort(transId),Long.parseLong(itemId),userName,fullName,flags,(byte)2,unreadCount);
					clearItem();					
				} else if (tagName.equals("blog_add") && responseOk && headerOk) {
					MessageStore.addEntry(Short.parseShort(transId),Long.parseLong(itemId),userName,fullName,flags,(byte)3,unreadCount);
					clearItem();					
				} else if (tagName.equals("community_add") && responseOk && headerOk) {
					MessageStore.addEntry(Short.parseShort(transId),Long.parseLong(itemId),userName,fullName,flags,(byte)4,unreadCount);
					clearItem();					
				} else if (tagName.equals("contact_add") && responseOk && headerOk) {
					// Contacts are added without an unread count.
					MessageStore.addEntry(Short.parseShort(transId),Long.parseLong(itemId),userName,fullName,flags,(byte)0,null);
					clearItem();					
				} else if (tagName.equals("chan_del") && responseOk && headerOk) {
					MessageStore.deleteEntry(Short.parseShort(transId),Long.parseLong(itemId),(byte)2);
					clearItem();					
				} else if (tagName.equals("blog_del") && responseOk && headerOk) {
					MessageStore.deleteEntry(Short.parseShort(transId),Long.parseLong(itemId),(byte)3);
					clearItem();					
				} else if (tagName.equals("community_del") && responseOk && headerOk) {
					MessageStore.deleteEntry(Short.parseShort(transId),Long.parseLong(itemId),(byte)4);
					clearItem();					
				} else if (tagName.equals("contact_del") && responseOk && headerOk) {
					MessageStore.deleteEntry(Short.parseShort(transId),Long.parseLong(itemId),(byte)0);
					clearItem();					
				} else if (tagName.equals("chan_settings") && responseOk && headerOk) {	
					MessageStore.updateEntry(Short.parseShort(transId),Long.parseLong(itemId),visibleFlag,memberVisibleFlag,moderatorFlag,blockFlag,null,(byte)2);
				} else if (tagName.equals("blog_settings") && responseOk && headerOk) {
					MessageStore.updateEntry(Short.parseShort(transId),Long.parseLong(itemId),visibleFlag,memberVisibleFlag,moderatorFlag,blockFlag,null,(byte)3);
				} else if (tagName.equals("community_settings") && responseOk && headerOk) {
					MessageStore.updateEntry(Short.parseShort(transId),Long.parseLong(itemId),visibleFlag,memberVisibleFlag,moderatorFlag,blockFlag,null,(byte)4);
				} else if (tagName.equals("contact_settings") && responseOk && headerOk) {
					// Only contact settings pass the sync flag. The other kinds pass null.
					MessageStore.updateEntry(Short.parseShort(transId),Long.parseLong(itemId),visibleFlag,memberVisibleFlag,moderatorFlag,blockFlag,syncFlag,(byte)0);
				} else if (tagName.equals("message_chunk") && responseOk && inBody) {
					inChunk = false;
					// The result is produced only for a "succ" chunk that collected some text. A
					// failed chunk leaves messageResult unchanged.
					if ((chunkMode != null) &&  chunkMode.equals("succ")) {
						if (chunkBuffer != null) {
							messageResult = new Vector(5,2);
							messageResult.addElement(new Long(messageId));
							messageResult.addElement(chunkBuffer.toString());
							chunkBuffer = null;
							chunkMode = null;							
						}
					}	
					parser.keepTags = false;
				} else if (inMeta) {	
					if (pageText == null) {
						pageText = new StringBuffer();
					}
					pageText.append("</" + tagName + ">");
				} else if (inContent) {
					if (inTitle) {
						if (currentContent.title == null) {
							currentContent.title = new String();
						}
						currentContent.title = currentContent.title.concat("</" + tagName + ">");						
					} else {
						if (currentContent.content == null) {
							currentContent.content = new String();
						}
						currentContent.content = currentContent.content.concat("</" + tagName + ">");
					}
				} else if (inChunk) {
					if (chunkBuffer == null) {
						chunkBuffer = new StringBuffer();
					}
					chunkBuffer.append("</" + tagName + ">");
				}
			} else if (parser.getEventType() == MarkupParser.TEXT) {				
				String newData = parser.getText();
				// Emptiness is tested on the trimmed text, but the untrimmed text is what gets
				// appended, so inner spacing is kept.
				String newString = newData.trim();
				  if ((newData != null) && !newString.equals("")) {
					if (inMeta) {
						if (newData.equals(" ")) {
							continue;
						} else if (inFrom) {
							fromText.append(newData);
							// The sender text is also published in attributes under the screen's
							// sender key.
							attributes.put(ContentScreen.fromKey,newData);
						} else if (inDateTag) {
							dateText.append(newData);
						} else if (inAttachment || inTo || inU || inC || inB || inM) {
						} else if (shareChan) {
							attributes.put("share_chan",newData);
						} else if (shareBlog) {
							attributes.put("share_blog",newData);
						} else if (mesgIdFlag) {

						} else if (inviteComm) {
							attributes.put("invite_comm",newData);
						} else {
							if (pageText == null) {
								pageText = new StringBuffer();
							}
							pageText.append(newData);
						}
					} else if (inContent) {
						if (inLinkForm) {
							if (currentLink != null) {
								// Each text event replaces the label, so the last piece of text
								// inside the link wins.
								currentLink.label = newData; 
							}
							
						} else if (inTitle) {
							if (currentContent.title == null) {
								currentContent.title = new String();
							}
							currentContent.title = currentContent.title.concat(newData);
						} else if (inDate) {
							// Date and author keep only their last text event, while title and
							// content accumulate.
							currentContent.date = newData;
						} else if (inAuthor) {
							currentContent.author = newData;
						} else {
							if (currentContent.content == null) {
								currentContent.content = newData;
							} else {
								currentContent.content = currentContent.content.concat(newData);
							}
						}	
					} else if (inChunk) {
						if (chunkBuffer == null) {
							chunkBuffer = new StringBuffer();
						}
						chunkBuffer.append(newData); 
					}
				}  	
			}
		}	
	}	
	
	/**
	 * parsetype must be present. Only the "message" type reads type, action and a short timeout;
	 * any other type gets only a name and a parse type.
	 */
	private FormRequest createContent(MarkupParser aParser) {
		
		FormRequest retVal;
		String parseType = aParser.getAttribute("parsetype");
		String name = aParser.getAttribute("name");
		if (parseType.equals("message")) {
			String type = aParser.getAttribute("type");
			String action = aParser.getAttribute("action");
			short timeout = Short.parseShort(aParser.getAttribute("timeout"));
			retVal = new FormRequest(name,parseType,type,action,timeout);
		} else {
			retVal = new FormRequest(name,parseType);	
		}			
		return retVal;
	}
	
	/**
	 * Builds an option entry from its value, label and icon attributes.
	 */
	private ChatEntry createOption(MarkupParser aParser) {
		String value = aParser.getAttribute("value");
		String label = aParser.getAttribute("label");
		String icon = aParser.getAttribute("icon");
		ChatEntry retVal = new ChatEntry(value,label,icon);
		return retVal;
	}
	
	/**
	 * The link is taken from the first attribute present, in this order: link (type 1),
	 * internal_link (type 2), app_link (type 3). If none is present, the action is marked special
	 * and carries only its name.
	 */
	private ChatEntry createAction(MarkupParser aParser) {
		String name = aParser.getAttribute("name");
		String label = null;
		String method = null;
		String order = null;
		String align = null;
		boolean passInput = false;
		boolean special = false;
		byte actionType = 0;
		String link = aParser.getAttribute("link");
		
		if (link == null) {
			link = aParser.getAttribute("internal_link");
			if (link == null) {
				link = aParser.getAttribute("app_link");
				if (link == null) {
					special = true;
				} else {
					actionType = 3;
				}
			} else {
				actionType = 2;
			}
		} else {
			actionType = 1;
		}
	
		if (link == null) {
			ChatEntry retVal = new ChatEntry(name,special);	
			return retVal;	
		} else {
			label = aParser.getAttribute("label");
			method = aParser.getAttribute("method");
			order = aParser.getAttribute("order");
			align = aParser.getAttribute("align");
			
			// The mere presence of passinput enables it, whatever its value.
			if (aParser.getAttribute("passinput") == null) { 
				passInput = false;
			} else {
				passInput = true;
			}
				
			ChatEntry retVal = new ChatEntry(name,label,special,actionType,order,link,method,passInput,align);			
			return retVal;
		}
	}
	
	/**
	 * The entry's icon comes from the "heading" attribute. The waml_action attribute names an
	 * action for the input.
	 */
	private ChatEntry createInput(MarkupParser aParser) {
		
		String type = aParser.getAttribute("type");
		String name = aParser.getAttribute("name");
		String value = aParser.getAttribute("value");
		String label = aParser.getAttribute("label");
		String icon = aParser.getAttribute("heading");
		String mandatory = aParser.getAttribute("mandatory");
		String checked = aParser.getAttribute("checked");
		String action = aParser.getAttribute("waml_action");
		
		ChatEntry retVal = new ChatEntry(type,name,value,label,icon,mandatory,checked,action);		
		return retVal;
	}

	/**
	 * item and pending must be numeric. A failed summary adds an entry such as "42:2:reason" to
	 * failures. A successful one starts a new messages vector with this summary as its first
	 * element, which replaces any vector not yet stored.
	 */
	private void parseMessageSummary(MarkupParser aParser,byte aType) {
		
		Message message = new Message((byte)0);
		message.type = aType;		
		message.id = Long.parseLong(aParser.getAttribute("item"));		
		message.kind = Integer.parseInt(aParser.getAttribute("pending"));
		String mode = aParser.getAttribute("mode");
		if (mode.equals("fail")) {
			StringBuffer output = new StringBuffer(message.id + ":" + aType + ":");
			mode = aParser.getAttribute("reason");
			output.append(mode);
			if (failures == null) { 
				failures = new Vector(2,2);
			}
			failures.addElement(output.toString());
		} else {		
			messages = new Vector(6,3);		
			message.time = 0;
			messages.addElement(message);
		}
	}
	
	
	/**
	 * Fills the shared item fields for the matching end tag. For example, a community entry with
	 * visible and member_visible both "true" gets flags 0x03.
	 */
	private void readUserInfo(MarkupParser aParser,byte aType) {
		transId = aParser.getAttribute("trans_id");
		itemId = aParser.getAttribute("item");
		userName = aParser.getAttribute("name");
		unreadCount = aParser.getAttribute("umesgcount");		
		String data = aParser.getAttribute("visible");
		fullName = aParser.getAttribute("fullname");
		if ((data != null) && data.equals("true")) {
			flags = 0x01;
		} else {
			flags = 0x00;
		}
		// community entries carry extra moderator and member visibility bits
		if (aType == 4) {
			data = aParser.getAttribute("moderator");
			if ((data != null) && data.equals("true")) {
				flags = (byte)(flags | 0x08);
			}
			
			data = aParser.getAttribute("member_visible");
			if ((data != null) && data.equals("true")) {
				flags = (byte)(flags | 0x02);
			}
		}		
	}
	
	/**
	 * Only the transaction and item ids are needed for a delete.
	 */
	private void readItemId(MarkupParser aParser){		
		transId = aParser.getAttribute("trans_id");
		itemId = aParser.getAttribute("item");		
	}
	
	/**
	 * The flags are kept as strings and passed to MessageStore.updateEntry unchanged.
	 */
	private void readSettings(MarkupParser aParser){		
		transId = aParser.getAttribute("trans_id");
		itemId = aParser.getAttribute("item");
		userName = aParser.getAttribute("name");
		visibleFlag = aParser.getAttribute("visible");
		moderatorFlag = aParser.getAttribute("moderator");
		memberVisibleFlag = aParser.getAttribute("member_visible");
		blockFlag = aParser.getAttribute("block");
		syncFlag = aParser.getAttribute("sync");		
	}
	
	/**
	 * Only a "succ" mode stores a count. A later count for the same item and type replaces the
	 * earlier one.
	 */
	private void storeUmesgCount(MarkupParser aParser,byte aType) {
		String itemId = aParser.getAttribute("item");
		String mode = aParser.getAttribute("mode");
		if (mode.equals("succ")) {
			String value = aParser.getAttribute("value");
			if (unreadCounts == null) {
				unreadCounts = new Hashtable();
			}
			unreadCounts.put(itemId + ":" + aType,value);
		}
	}
	  
	/**
	 * mesg_id must be numeric. The mode decides at the end tag whether the chunk becomes
	 * messageResult.
	 */
	private void readChunkInfo(MarkupParser aParser) {
		messageId = Long.parseLong(aParser.getAttribute("mesg_id"));
		messageType = aParser.getAttribute("type");
		chunkMode = aParser.getAttribute("mode");
		reasonText = aParser.getAttribute("reason");
		
	}
	/**
	 * Resets the ids, the name and the flags after an entry is committed, so that stale values do
	 * not carry into the next one.
	 */
	private void clearItem() {
		transId = null;
		itemId = null;
		userName = null;
		flags = 0;		
	}
	/**
	 * Rebuilds the message body as markup text in the title. Attribute values are written without
	 * escaping and each is followed by a space, so a paragraph with class x becomes <p class="x"
	 * >. Whitespace-only text is dropped. The caller must set inMesg to true first; this method
	 * clears it and consumes the closing tag, so the main loop never sees it.
	 */
	private Message readMessage(MarkupParser aParser) throws Exception{
		aParser.keepTags = true;// Get all tags unchanged
		Message message = new Message((byte)1);
		message.id = Long.parseLong(aParser.getAttribute("item"));
		message.time = Long.parseLong(aParser.getAttribute("time"));
		final StringBuffer saveString = new StringBuffer();
		
		int count;
		// inMesg is tested before next(), so reading stops at the closing mesg tag.
		while (inMesg && (aParser.next() != MarkupParser.END_DOCUMENT)) {
			 
			if (aParser.getEventType() == MarkupParser.START_TAG) {
				saveString.append("<");
				saveString.append(aParser.getName());
				count = aParser.getAttributeCount();				
								
				if (count == 0) {
					saveString.append(">");
				} else {
					for (int i = 0; i < count; i++) {
						saveString.append(" ");					
						saveString.append(aParser.getAttributeName(i) + "=");
						saveString.append("\"" + aParser.getAttributeValue(i) + "\" ");
					}
					saveString.append(">");
				}
			} else if (aParser.getEventType() == MarkupParser.END_TAG) {
				String tagName = aParser.getName();
				if (tagName.equals("mesg")) {					
					inMesg = false;
				} else {
					saveString.append("</" + tagName + ">");
				}
			} else if (aParser.getEventType() == MarkupParser.TEXT) {
				String newData = aParser.getText();
				if (!(newData.trim().equals(""))) {
					saveString.append(newData);
				}
			}
		}		
		message.title = saveString.toString();
		message.flags = 1;
		aParser.keepTags = false;
		return message;
	}
 
	/**
	 * The first occurrence of each of the five section tags is marked and returns false, and every
	 * later one returns true. Any other tag name always returns false.
	 */
	private boolean isDuplicateSection(String tagName) {
		if (tagName.equals("waml_page")) {
			if (pageSeen) {
				return true;
			} else {
				pageSeen = true;
				return false;
			}
		} else if (tagName.equals("waml_meta")) {
			if (metaSeen) {
				return true;
			} else {
				metaSeen = true;
				return false;
			}
		} else if (tagName.equals("mirage_response")) {
			if (responseSeen) {
				return true;
			} else {
				responseSeen = true;
				return false;
			}
		} else if (tagName.equals("mirage_header")) {
			if (headerSeen) {
				return true;
			} else {
				headerSeen = true;
				return false;
			}
		} else if (tagName.equals("mirage_body")) {
			if (bodySeen) {
				return true;
			} else {
				bodySeen = true;
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Writes a start tag with its attributes into the buffer, e.g. <IMG SRC="x">. When
	 * allowEncoding is set, values pass through escapeXml.
	 */
	private void appendTag(MarkupParser parser,String aTagName,StringBuffer pageText, boolean allowEncoding){
		// Unlike readMessage, no space is written after each value, so one attribute gives <IMG
		// SRC="x">.
		int count;
		pageText.append("<");
		pageText.append(aTagName);
		count = parser.getAttributeCount();				
						
		if (count == 0) {
			pageText.append(">");
		} else {
			for (int i = 0; i < count; i++) {
				pageText.append(" ");					
				pageText.append(parser.getAttributeName(i) + "=");
				if (allowEncoding) {
					pageText.append("\"" + ThreadManager.getInstance().escapeXml(parser.getAttributeValue(i)) + "\"");
				} else {
					pageText.append("\"" + parser.getAttributeValue(i) + "\"");					
				}					
			}
			pageText.append(">");
		}
		
	}
	/**
	 * The message's id is its time, and entryId is the id allocated by the caller. Also
	 * sets the transId field as a side effect.
	 */
	private Message createMessage(MarkupParser aParser,int entryId){
		transId = aParser.getAttribute("trans_id");
		String welcomeText = aParser.getAttribute("welcome_page");		
		// The time attribute is required and must be numeric, because it serves as both time and
		// id.
		long time = Long.parseLong(aParser.getAttribute("time"));		
		Message message = new Message((byte)1);
		message.time = time;
		message.title = welcomeText;
		message.id = time;
		message.flags = 1;
		message.entryId = entryId;
		return message;		
	}	
}
