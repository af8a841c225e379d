/*
 * Runs the client's background work through one shared manager with seven worker slots, four of
 * which run code: slot 0 runs a single foreground HTTP request, slot 1 calls the screen's tick
 * every half second, slot 2 runs local fetch operations and posts queued outgoing messages, and
 * slot 3 downloads queued images. Callers hand work over through startRequest, startLocalOp,
 * buildMessage or queueImage, which store it in shared fields or static queues and then call
 * startThread; a slot already running picks the new work up on its next pass. Workers call
 * doHttpRequest, which opens the connection, posts any form parameters, reads the whole body and
 * either returns raw bytes or a MirageResponseParser. Cancelling sets a shared flag and closes the
 * streams that ops 0 and 2 publish in fields, and shouldAbort is checked before and after the read
 * so a cancelled result is dropped. Only one foreground request and one local operation are
 * accepted at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Most fields are read and written both by the calling thread and by the worker threads; only the
 * decisions to start or stop a slot go through the per-slot lock objects, and closeStreams is
 * synchronized on the instance.
 */
public class ThreadManager {
   //Declare the worker threads
    private Thread[] threads; //0-request, 1-poller, 2-messages, 3-images
    /**
     * Integer ids of stored outgoing messages waiting to be posted by slot 2; the head is removed
     * only once it has been sent, has failed three connection attempts, or has failed with an
     * error. Being static, it is replaced whenever a new manager is constructed.
     */
    private static Vector sendQueue;
    /**
     * Indexed directly by Calendar.MONTH, which counts from 0 for January, so all twelve entries
     * are needed.
     */
    private final String[] MONTH_NAMES = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    private int sequence;
    /**
     * Set by cancelRequest and read by shouldAbort, processRequest and runMessageLoop; the worker
     * that finishes the request or local operation clears it again.
     */
    private boolean cancelled;
    /**
     * Stays -1 until a request body of known length starts to be read; doHttpRequest then sets it
     * from 0 to 100 from the characters read, and advancePercent adds 10 per call up to 90.
     */
    private int percentDone;
    /**
     * Only ever raised by setMaxProgress; startRequest and startLocalOp reset it to 0 for each new
     * operation.
     */
    private int maxProgress = -1;
    /**
     * -1 means no message progress is running; advanceMessageProgress leaves it unchanged while it
     * is -1.
     */
    private int messageProgress = -1;
    /**
     * URLs waiting for slot 3, oldest first; addImageUrl keeps it at no more than ten entries.
     */
    private static Vector imageQueue;
    /**
     * URL of the image slot 3 is downloading right now, or null between downloads; isFetchingImage
     * and advanceImageAttempt read it.
     */
    private String currentImage;
    /**
     * Reset to 0 when a download starts and raised by advanceImageAttempt in steps of 5 up to 90.
     */
    private int imageAttempts;
    /**
     * True only while closeStreams is closing; a call that finds it set returns without closing
     * anything.
     */
    private boolean closing;
    /**
     * The local operation for slot 2: a Byte in element 0 selects a list fetch, a String selects a
     * fetch by message id. While it is non-null, startLocalOp refuses new work.
     */
    private Object[] localRequest;
    /**
     * The slot-0 request array: [0] Integer op, [1] Integer response type, [2] URL, [3] form
     * parameters or null for GET, [4] Boolean add-to-history, [5] page name. For op 5, [2] holds
     * the recipient Vector and [3] the SMS text.
     */
    private Object[] currentRequest;
   //The global streams used for a currently executing request
    private HttpConnection mainConnection;
    /**
     * These stream fields, with mainConnection, are filled by doHttpRequest only for ops 0 and 2,
     * so cancelRequest on another thread can close them and make the worker's blocking read fail.
     */
    private DataInputStream responseIn;
    private OutputStream requestOut;
    private Utf8Reader responseReader;
    private OutputStreamWriter requestWriter;
    /**
     * One monitor per slot; startThread and the exit checks of the message and image loops
     * synchronize on the same object, so a loop either sees newly queued work or clears its slot
     * before startThread tests it.
     */
    private Object[] locks;
    /**
     * A set flag stops startThread from starting that slot and makes the running loop return at
     * its next exit check.
     */
    private boolean[] stopFlags;
    private static ThreadManager instance = null;
    
   /**
    * buildMessage walks these keys in order and depends on it: index 0 opens the to element and
    * index 4 closes it, index 8 closes the meta section, and index 9 writes the content and closes
    * the page, reading indices 10 and 11 itself.
    */
   public static final String[] TAG_NAMES = {"to_user", "to_group",
    "to_email","to_mesg","to_blog", "share_chan_id","share_blog_id",
    "invite_comm_id", "mesg_type_id", "content", "editable_content", "from"};

    /**
     * Lazily creates the single manager; after shutdown clears it, the next call builds a new one
     * with empty queues and a fresh poller thread.
     */
    public static synchronized ThreadManager getInstance(){
        if(instance != null){
            return instance;
        }
        else{
            instance = new ThreadManager();
            return instance;
        }
    }

    /**
     * Clears the shared instance and raises the stop flags of the poller, message and image slots;
     * the poller returns within about 500 ms, the other loops at their next exit check. Raising
     * flags 2 and 3 under their locks means startThread on this instance can no longer start those
     * slots.
     */
    public void shutdown(){
        ThreadManager.instance = null;
        stopFlags[1] = true;//Poller stop indicator
        synchronized(locks[2]){
            stopFlags[2] = true;
            if(threads[2] != null){
            }
        }
        synchronized(locks[3]){
            stopFlags[3] = true;
           if(threads[3] != null){
            }
        }

    }

    /**
     * Replaces the static send and image queues, so anything queued by an earlier manager is
     * dropped, and starts the poller as the last step.
     */
    private ThreadManager() {
        percentDone = -1;
        currentRequest = null;
        sequence = 0;
        cancelled = false;
        closing = false;

        ThreadManager.sendQueue = new Vector();
        ThreadManager.imageQueue = new Vector();
        // Seven entries so that every index 0 to 6 accepted by startThread has a thread slot, a
        // lock and a stop flag.
        threads = new Thread[7];//Create enough room for all possible threads.

        //Create the locks objects needed to coordinate thread starting and stopping.
        locks = new Object[7];
        for(int i = 0; i < locks.length; i++){
            locks[i] = new Object();
        }
        stopFlags = new boolean[7];
        
        startThread(1);// poller
    }

    /**
     * Picks the runnable for the slot, then starts a thread only if the slot is empty and not
     * stopped. When the slot is busy nothing is started, which works because callers store their
     * work in the queues or request fields before calling here.
     */
    private void startThread(final int index) {
        Runnable threadRunnable = null;
        if(index == 0){
            threadRunnable = new Runnable() {
                public void run() {
                    processRequest();
                    // Slot 0 empties itself after one request so the next startRequest can start a
                    // fresh thread.
                    threads[index] = null;
                }
            };
        }
        else if(index == 1){
            threadRunnable = new Runnable() {
                public void run() {
                    runPollLoop();
                }
            };
        }
        else if(index == 2){
            threadRunnable = new Runnable() {
                public void run() {
                    runMessageLoop();
                }
            };
        }
        else if(index == 3){
             threadRunnable = new Runnable() {
                public void run() {
                    runImageLoop();
                }
            };

        }
        else if(index == 4 || index == 5 || index == 6){
            //Slots 4 to 6 run nothing
             threadRunnable = new Runnable() {
                public void run() {
                }
            };
        }

        //Start the impl of runnable in the wrapper thread
        synchronized (locks[index]){
            // Checked together under the slot lock so two callers cannot both start a thread for
            // one slot.
            if(threads[index] == null && !stopFlags[index]){
                threads[index] = new Thread(threadRunnable);
                threads[index].start();
            }
        }
    }

    /**
     * Ignores any value not above the current maximum, so the bar never moves back within one
     * request.
     */
    public void setMaxProgress(int max){
        if(max > maxProgress)
            maxProgress = max;
    }

    public int getMaxProgress(){
        return maxProgress;
    }

    /**
     * Returns -1 until the body read has started; after that each call adds 10 to percentDone up
     * to 90 and blends it with maxProgress.
     */
    public int advancePercent(){
        //Request not initilized yet.
        if(percentDone == -1){
            return percentDone;
        }

        if(percentDone < 90){
            percentDone += 10;
        }

        // 60 percent from the read progress and 40 percent from maxProgress; for example
        // percentDone 60 and maxProgress 20 give (3600 + 800) / 100 = 44.
        return (60*percentDone + 40*maxProgress)/100;
    }

    /**
     * Returns -1 while no message progress is running; otherwise adds 10 per call up to 90.
     */
    public int advanceMessageProgress(){
        if(messageProgress == -1)
            return messageProgress;
        
        if(messageProgress < 90)
            messageProgress += 10;

        return messageProgress;
    }

    /**
     * Gives 0 unless the image asked about is the one being downloaded; for that image each call
     * adds 5, so from 85 one call reaches 90 and later calls stay at 90.
     */
    public int advanceImageAttempt(String image){
        if(currentImage == null){
            return 0;
        }
        else{
            if(currentImage.equals(image)){
                if(imageAttempts < 90)
                    imageAttempts += 5;
                return imageAttempts;
            }

            return 0;
        }
    }

    /**
     * Refuses a second foreground request with the busy text. Op 0 and op 1 switch on different
     * running indicators on the screen, while op 5, the SMS op, and other ops switch on none; the
     * worker in slot 0 then runs processRequest.
     */
    public void startRequest(Object[] params) throws Exception{
        if(currentRequest != null){
            throw new Exception(Viewer.requestBusyText);
        }

        currentRequest = params;
        percentDone = -1;
        maxProgress = 0;//Reset the max progress indicator.
        if(((Integer)params[0]).intValue() != 5){
            if(((Integer)params[0]).intValue() == 0){
                ContentScreen.instance().setRequestRunning(true,false);
            }
            else if(((Integer)params[0]).intValue() == 1){
                ContentScreen.instance().setRequestRunning(false,true);
            }
        }
        startThread(0);
    }
    
    /**
     * With no foreground request the call cancels the local operation, and throws when there is
     * none; op 1 is ignored; op 0 sets the flag and closes the published streams so the pending
     * read fails. Other ops, such as op 5, fall through with no effect.
     */
    public void cancelRequest() throws Exception{
        if(currentRequest == null){
            if(localRequest == null){
                throw new Exception("ReqRes_LocalOp abort received when none "
                        +" is in progress");
            }
            else{
                cancelled = true;
                // The worker's own finally block closes the same objects again later; close errors
                // are swallowed there, so closing twice is harmless.
                closeStreams("THM:Cancel",mainConnection, responseIn,
                        requestOut, responseReader, requestWriter);
                ContentScreen.instance().setReloading(false);
            }
        }
        else if(((Integer)currentRequest[0]).intValue() == 1){
            //Requests of type 1 cannot be cancelled
            return;
        }
        else if(((Integer)currentRequest[0]).intValue() == 0){
            cancelled = true;
            closeStreams("THM:Cancel",mainConnection, responseIn,
                    requestOut, responseReader, requestWriter);
            ContentScreen.instance().setRequestRunning(false,false);
        }
    }
    
    /**
     * Only ops 0 and 2 publish their streams and can be cancelled, so other ops run to completion
     * even when the flag is set.
     */
    public boolean shouldAbort(int requestOp){
        //Only the cancellable ops 0 and 2 are aborted after a cancel.
        if( requestOp == 0 ||
            requestOp == 2){
            if(cancelled){
                return true;
            }
        }

        return false;
    }

    /**
     * Drops waiting URLs only; a download already taken from the queue still finishes.
     */
    public void clearImageQueue() {
        if(imageQueue != null && imageQueue.size() >0)
            imageQueue.removeAllElements();
    }

    /**
     * With threadId -1 a whole WAML page is built from the form fields and stored as a new
     * outgoing message; otherwise the stored record's to section is rebuilt from the user and
     * group fields and stored again as a new message. Either way the resulting id is queued for
     * slot 2.
     */
    public void buildMessage(Vector[] fields, Vector recipients, int fieldsLevel, int threadId) throws Exception {
        if(threadId == -1){
            //Build the message as a single WAML page with escaped xml values
            Hashtable values = parseFields(fields, fieldsLevel);
            String xmlValue;
            StringBuffer waml = new StringBuffer("<waml_page version=\"1.0\"><waml_meta>");
            //Append date
            waml.append("<date>");
            // Calendar.HOUR is the 12-hour value from 0 to 11 and minutes are not zero-padded, so
            // five past three in the afternoon becomes "3:5PM" and half past noon "0:30PM".
            Calendar cal = Calendar.getInstance();
            StringBuffer dateString = new StringBuffer();
            dateString.append(MONTH_NAMES[cal.get(Calendar.MONTH)] + ' ');
            dateString.append(cal.get(Calendar.DATE) + ",");
            dateString.append(cal.get(Calendar.YEAR) + " ");
            dateString.append(cal.get(Calendar.HOUR) + ":" +cal.get(Calendar.MINUTE));
            if(cal.get(Calendar.AM_PM) == Calendar.AM)
                dateString.append("AM");
            else
                dateString.append("PM");
            waml.append(dateString.toString());
            waml.append("</date>");

            // The keys are processed in the order of TAG_NAMES, not in the order of the fields,
            // which keeps the opening and closing tags balanced.
            for(int x =0; x < TAG_NAMES.length;x++){

                String key = TAG_NAMES[x];
                xmlValue = (String)values.get(key);
                // The to element is opened even when no users are given, because the to_blog
                // branch always closes it.
                if(key.equals(TAG_NAMES[0])){
                    //to_user
                        waml.append("<to>");
                    waml.append(buildUserList(xmlValue));
                }
                else if(key.equals(TAG_NAMES[1])){
                        //to_group
                    waml.append(buildGroupList(xmlValue,recipients));
                }
                else if(key.equals(TAG_NAMES[2])){
                    //to_email
                    waml.append(buildEmailList(xmlValue));
                }
                else if(key.equals(TAG_NAMES[3])){
                   //to_mesg
                    if(xmlValue != null){
                        // A value such as "42:Inbox" becomes <m name="Inbox">42 </m>: text after
                        // the first colon is the escaped name and text before it is the body;
                        // without a colon the name is empty and the whole value is the body.
                        int colonIndex = xmlValue.indexOf(":",0);
                        String value,key2;
                        if(colonIndex != -1){
                            key2 = xmlValue.substring(colonIndex + 1);
                            value = xmlValue;
                        }
                        else{
                            key2 = "";
                            colonIndex = xmlValue.length();
                            value = xmlValue;
                        }
                        
                         waml.append("<m name=\"" +
                                escapeXml(key2)+"\">"+value.substring(0, colonIndex)+ " </m>");
                    }
                }
                else if(key.equals(TAG_NAMES[4])){
                    //to_blog
                    if(xmlValue != null){
                        // Same split as to_mesg: "7:Notes" becomes <b name="Notes">7 </b>.
                        int colonIndex = xmlValue.indexOf(":",0);
                        String value,key2;
                        if(colonIndex != -1){
                            key2 = xmlValue.substring(colonIndex + 1);
                            value = xmlValue;
                        }
                        else{
                            key2 = "";
                            colonIndex = xmlValue.length();
                            value = xmlValue;
                        }
                        
                        waml.append("<b name=\"" +
                                escapeXml(key2) + "\">" + value.substring(0, colonIndex) + " </b>");
                    }
                    
                    // Closes the to element whether or not a blog target was given.
                    waml.append("</to>");
                }
                else if(key.equals(TAG_NAMES[5])){
                    //share_chan_id
                    if(xmlValue != null){
                        // The colon also selects the type: "7:News" gives name "News" with type
                        // local and body 7, while "7" gives an empty name with type global.
                        int colonIndex = xmlValue.indexOf(":",0);
                        String value;
                        String key2;
                        String keyType;
                        if(colonIndex != -1){
                            key2 = xmlValue.substring(colonIndex + 1);
                            value = xmlValue;
                            keyType = "local";
                        }
                        else{
                            key2 = "";
                            keyType = "global";
                            colonIndex = xmlValue.length();
                            value = xmlValue;
                        }
                        waml.append("<share_chan name=\"" +
                             escapeXml(key2) + "\" type=\"" + keyType + "\">" + value.substring(0, colonIndex) + 
                                "</share_chan>");
                    }
                }
                else if(key.equals(TAG_NAMES[6])){
                    //share blog id
                    if(xmlValue != null){
                        // Same split and local or global choice as share_chan_id, written as a
                        // share_blog element.
                        int colonIndex = xmlValue.indexOf(":",0);
                        String value;
                        String key2;
                        String keyType;
                        if(colonIndex != -1){
                            key2 = xmlValue.substring(colonIndex + 1);
                            value = xmlValue;
                            keyType = "local";
                        }
                        else{
                            key2 = "";
                            keyType = "global";
                            colonIndex = xmlValue.length();
                            value = xmlValue;
                        }

                        waml.append("<share_blog name=\"" +
                                escapeXml(key2) + "\" type=\"" + keyType + "\">" + value.substring(0, colonIndex) +
                                "</share_blog>");
                    }
                }
                else if(key.equals(TAG_NAMES[7])){
                    //inivite_comm id
                    if(xmlValue != null){
                        // Same split as to_mesg; the body is the part before the first colon.
                        int colonIndex = xmlValue.indexOf(":",0);
                        String value, key2;
                        if(colonIndex != -1){
                            key2 = xmlValue.substring(colonIndex + 1);
                            value = xmlValue;
                        }
                        else{
                            key2 = "";
                            colonIndex = xmlValue.length();
                            value = xmlValue;

                        }
                        
                        waml.append("<invite_comm name=\"" +
                                escapeXml(key2) +"\">" +
                            value.substring(0, colonIndex) + "</invite_comm>");
                    }
                }
                else if(key.equals(TAG_NAMES[8])){
                    //mesg_type id
                    if(xmlValue != null){
                        // The value must hold two colons, as "type:id:name"; for example
                        // "reply:55:Topic" gives <mesg_id type="reply" name="Topic">55</mesg_id>.
                        // With fewer colons a substring call throws and the exception leaves
                        // buildMessage.
                        String[] keys = new String[3];
                        int firstColon = xmlValue.indexOf(":",0);
                        keys[0] = xmlValue.substring(0,firstColon);
                        int secondColon = xmlValue.indexOf(":", firstColon + 1);
                        keys[1] = xmlValue.substring(firstColon + 1,secondColon);
                        keys[2] = xmlValue.substring(secondColon + 1);

                        waml.append("<mesg_id type=\"" + escapeXml(keys[0]) + 
                                "\" name=\""+ escapeXml(keys[2]) + "\">" + keys[1] + "</mesg_id>");
                    }

                    // The meta section is closed whether or not a message type was given.
                    waml.append("</waml_meta>");
                }
                else if(key.equals(TAG_NAMES[9])){
                    //content
                    if(xmlValue == null){
                        // Missing content becomes an empty string, so the page always carries a
                        // waml_content element.
                        xmlValue = "";
                    }
                    if(xmlValue != null){
                        waml.append("<waml_content name=\"main\" parsetype=\"html\">");
                        waml.append(escapeXml(xmlValue));
                        String from = (String)values.get(TAG_NAMES[11]);
                        String editable = ((String)values.get(TAG_NAMES[10]));
                        // The quoted editable text is appended as HTML without escaping, cut by
                        // truncateHtml when longer than 1024 characters; the sender name is
                        // escaped, and a missing name becomes an empty string through escapeXml.
                        if(editable != null){
                            if(editable.length() > 1024){
                                editable = truncateHtml(editable);
                            }
                            waml.append("<BR/><B><font color=\"#87197D\">" + escapeXml(from) + " wrote : </font></B><BR/>"+
                                    editable + " ");
                        }

                        waml.append("</waml_content>");
                    }

                    waml.append("</waml_page>");
                }
            }
            // The finished page is stored and the store's new record id replaces -1, so the queued
            // id always points at a stored record.
            threadId = MessageStore.addOutgoingMessage(waml.toString());
        }
        else{
           //Re-address a message that is already stored.
            if(fields != null && fieldsLevel != -1){
                // Only the user and group fields are used, and replaceToSection swaps out the
                // whole stored to section, so email, message and blog entries in that section are
                // not carried over.
                StringBuffer recips = new StringBuffer("<to>");
                Hashtable values = parseFields(fields, fieldsLevel);
                String toUsers = (String)values.get(TAG_NAMES[0]);
                String toGroups = (String)values.get(TAG_NAMES[1]);
                // The stored page text is read from the record's title field.
                String replyStore = MessageStore.readStoredRecord(threadId).title;
                recips.append(buildUserList(toUsers));
                recips.append(buildGroupList(toGroups,recipients));
                recips.append("</to>");
                replyStore = replaceToSection(replyStore, recips.toString());
                threadId = MessageStore.addOutgoingMessage(replyStore);
            }
        }

        // The id is queued before startThread so a running message loop also finds it.
        ThreadManager.sendQueue.addElement(new Integer(threadId));//Signal the sender thread;
        startThread(2);
    }
    
    /**
     * Accepts one local operation at a time, reports it to the screen as reloading and lets slot 2
     * run it; returns false when another one is still pending.
     */
    public boolean startLocalOp(Object[] request) {
        if(localRequest != null){
            return false;
        }

        localRequest = request;
        percentDone = -1;
        maxProgress = 0;
        ContentScreen.instance().setReloading(true);
        startThread(2);
        return true;
    }

    /**
     * Setting 3 is the Boolean show-images switch; when it is off the URL is not queued at all.
     */
    public void queueImage(String url) {
        boolean showImages = ((Boolean)MessageStore.getSetting((byte)3)).booleanValue();
        if(showImages){
            addImageUrl(url);
            startThread(3);
        }
    }

    
    /**
     * Returns {image, source}: "default" with icon 12 when images are off or the image is still to
     * be downloaded, "img" for a cache hit, "error" with icon 9 after an exception, and "null" if
     * even that fails. An image found in the parser's attributes is returned with a null source.
     */
    public Object[] loadImage(String url,MirageResponseParser parser) throws Exception{
        Image image = null;
        String source = null;
        try{

            boolean showImages = ((Boolean)MessageStore.getSetting((byte)3)).booleanValue();
            if(!showImages){
                image = MessageStore.getIcon((byte)12);
                source = "default";
            }
            else{
                if(parser.attributes.containsKey(url)){
                    FormRequest nodeAttributes = (FormRequest)parser.attributes.get(url);
                    image = nodeAttributes.image;
                }
                else{
                    //Otherwise, check the cache to see if there is an entry
                    //If there is, fetch and return
                    image = MessageStore.getCachedImage(url);
                    source = "img";
                }

                //If the image was not located in the cache, start a
                //background thread to retrieve the image.
                if(image == null){
                    image = MessageStore.getIcon((byte)12);
                    source = "default";
                    addImageUrl(url);
                    startThread(3);
                }
            }
        }
        catch(Exception e){
            try{
                image = MessageStore.getIcon((byte)9);
                source = "error";
                if(image != null){
                    // The error icon is cached under the URL, so later calls for that URL find it
                    // in the cache instead of downloading again.
                    MessageStore.cacheImage(url, image);
                }
            }
            catch(Exception ee){
                image = null;
                source = "null";
            }
        }

        Object[] returns = {image, source};
        image = null;
        source = null;
        return returns;
    }

    /**
     * Adds the parameters every server call carries to the query string. An existing
     * last_sync_trans pair is cut out first: "a=1&last_sync_trans=5&b=2" gets a trailing "&", the
     * cut leaves "a=1&&b=2&", and the current sequence number is appended at the end.
     */
    public StringBuffer appendCommonParams(StringBuffer toUrl) throws Exception{
        int sep;
        int keyIndex;
        long curSeq;

        if(toUrl.length() != 0){
            toUrl.append("&");
        }

        //Adding the "last_sync_trans" parameter
        keyIndex = toUrl.toString().indexOf("last_sync_trans");
        if(keyIndex != -1){
            //The url already contains a last_sync_trans parameter inserted
            sep = toUrl.toString().indexOf("&", keyIndex);
            if(sep == -1){
                sep = toUrl.length() - 1;
            }

            toUrl = toUrl.delete(keyIndex, sep);
        }

        curSeq = MessageStore.getSequenceNumber();
        toUrl.append("last_sync_trans="+curSeq);

        String temp;

        //Adding the "version" parameter
        if(toUrl.toString().indexOf("version") == -1){
            toUrl.append("&version=1.3");
         }

        //Adding the "userid" parameter
        if(toUrl.toString().indexOf(0) == -1){
            // Settings slot 0 is sent as userid, slot 1 as passwd and slot 6 as deviceid, each
            // url-encoded and left out when null.
            if(MessageStore.settings[0] != null){
                //Add a parameter for the user account name
                temp = (String)MessageStore.settings[0];
                toUrl.append("&userid="+ContentScreen.instance().urlEncode(temp));
            }
        }

        //Adding the "password" parameter
        if(toUrl.toString().indexOf(1) == -1){
            if(MessageStore.settings[1] != null){
                temp = (String)MessageStore.settings[1];
                toUrl.append("&passwd="+ContentScreen.instance().urlEncode(temp));
            }
        }

        //Adding the "deviceid" parameter
        if(toUrl.toString().indexOf(6) == -1){
            if(MessageStore.settings[6] != null){
                temp = (String)MessageStore.settings[6];
                toUrl.append("&deviceid=" + ContentScreen.instance().urlEncode(temp));
            }
        }

	    // A millisecond timestamp, added only when the string has no time parameter yet.
	    if(toUrl.toString().indexOf("&time") == -1){
            toUrl.append("&time="+System.currentTimeMillis());
	    }

        return toUrl;
    }

    /**
     * Replaces the five XML special characters and copies all others unchanged; null gives an
     * empty string. For example "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;".
     */
    public String escapeXml(String value)
    {
        if (value == null){
            return "";
        }

        StringBuffer result = new StringBuffer();
        int len = value.length();
        for (int i = 0; i < len; i++){
            char ch = value.charAt(i);
            switch(ch){
                case '<':{
                    result.append("&lt;");
                 }
                break;
                case '>':
                    result.append("&gt;");
                break;
                case '\"':
                    result.append("&quot;");
                break;
                case '\'':
                    result.append("&apos;");
                break;
                case '&':
                    result.append("&amp;");
                break;
                default:
                    result.append(ch);
            }

        }
        return result.toString();
    }
   

    //Method: HTTP Request
    //Purpose: Execute a single HTTP call but close every aspect of the connection.
   private  Object doHttpRequest(Object[] requestParams) throws Throwable{
        // Runs one HTTP exchange: opens the connection, sends GET or a form POST, checks for
        // status 200, reads the whole body and closes everything in finally, then builds the
        // result from the response type. Ops 0 and 2 also publish their connection and streams in
        // fields so they can be cancelled, and for them shouldAbort is checked before the read and
        // after closing.
        String url;//The page URL against which "sendParams" is appended
        String sendParams;//The form parameters posted with the request
        OutputStream out = null;
        InputStream in = null;
        Utf8Reader utfReader = null;
        OutputStreamWriter writer = null;
        // requestParams holds op, response type, URL and form parameters, in that order.
        int op = ( (Integer)requestParams[0]).intValue();
        int respType = ( (Integer)requestParams[1]).intValue();
        if (op == -1) {
            throw new Exception("Method ThreadManager:HTTP Request received invalid op");
        }

        url = (String)requestParams[2];
        HttpConnection hcon = null;
        DataInputStream dataIn;
        String page = null;
        byte[] localData = null;
        sendParams = (String) requestParams[3];
  		try {

            //Ops 0 and 2 keep their connection so that they can be cancelled
            if(op == 0 || op == 2){
                mainConnection = (HttpConnection)Connector.open(url,Connector.READ_WRITE, false);
                hcon = mainConnection;
            }
            else{
                hcon = (HttpConnection)Connector.open(url,Connector.READ_WRITE, false);
            }

            // The presence of form parameters alone decides between GET and POST.
            if(sendParams == null){
                hcon.setRequestMethod("GET");
            }
            else{
                hcon.setRequestMethod("POST");
            }

            hcon.setRequestProperty("User-Agent", "Profile/"+ Viewer.profile +
                    " Configuration/"+ Viewer.configuration);
            hcon.setRequestProperty("Accept-Language",
                    Viewer.language);
            // Asks the server to close the connection after this single exchange.
            hcon.setRequestProperty("Connection", "close");
            if(sendParams != null){
                hcon.setRequestProperty("Content-Length", String.valueOf(sendParams.length()));
                hcon.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");


                out = hcon.openOutputStream();
                writer = new OutputStreamWriter(out, "UTF-8");

                // The output streams are published before writing, so a cancel during a slow
                // upload can close them.
                if(op == 0 || op == 2){
                    requestOut = out;
                    requestWriter = writer;
                }

                writer.write(sendParams);
                writer.flush();
            }

            // A cancel that arrives during the upload returns null before the response is opened;
            // finally still closes everything.
            if(shouldAbort(op))
                return null;

            in = hcon.openInputStream();

            //Constant MUST be 200 for HTTP OK response
            if(hcon.getResponseCode() != HttpConnection.HTTP_OK){
               throw new Exception(Viewer.networkErrorText);
            }

            // Op 4 reads raw bytes for images. With a known length the loop stops after exactly
            // that many bytes, and with length -1 it reads to the end of the stream; for example
            // 2500 bytes arrive as reads of 1024, 1024 and 452.
            if(op == 4){
                int bufferOffset = 0;
                int numRead = 0;
                dataIn = new DataInputStream(in);
                if(op == 0 || op == 2){
                    responseIn = dataIn;
                }

                int dataLen = (int)hcon.getLength();
                byte[] chunk = new byte[1024];
                ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream(
                        (dataLen > 0 && dataLen < chunk.length) ? dataLen : chunk.length);
                while((dataLen < 0 || bufferOffset < dataLen)
                        && (numRead = dataIn.read(chunk, 0, dataLen < 0 ? chunk.length
                                : Math.min(chunk.length, dataLen - bufferOffset))) != -1){
                    dataBuffer.write(chunk, 0, numRead);
                    bufferOffset += numRead;
                }
                localData = dataBuffer.toByteArray();
                dataBuffer = null;
                chunk = null;
            }
            else{
                utfReader = new Utf8Reader(in, "UTF-8");
                if(op == 0 || op == 2){
                    responseReader = utfReader;
                }

                // getLength returns -1 when the server sends no length, which selects the chunked
                // branch below.
                int len = (int)hcon.getLength();
                if (len > 0) {
                    char[] data = new char[1024];
                    StringBuffer pageBuffer = new StringBuffer();
                    int count = 0;
                    int numRead = 0;
                    percentDone = 0;
                    while(count < len
                            && (numRead = utfReader.read(data, 0, Math.min(data.length, len - count))) != -1){
                        pageBuffer.append(data, 0, numRead);
                        count += numRead;

                        // The long cast keeps count * 100 from overflowing on large bodies; for
                        // example 512 of 2048 characters gives 25.
                        percentDone = (int)(((long)count) * 100 / len);
                    }
                    page = pageBuffer.toString();
                    pageBuffer = null;
                    data = null;
                }
                else{
                    //data is returned in chunks. the content-length isn't known
                    char[] data = new char[1024];
                    StringBuffer pageBuffer = new StringBuffer();
                    int numRead;
                    while ((numRead = utfReader.read(data, 0, 1024)) != -1) {
                        in.available();
                        pageBuffer.append(new String(data, 0, numRead));
                    }

                    page = pageBuffer.toString();
                    pageBuffer = null;
                    data = null;
                }
            }
        }
        catch (ConnectionNotFoundException cnfex) {
            throw cnfex;
        }
        catch (IOException ex) {
           throw new Exception(Viewer.networkErrorText);
        }
        catch (Exception e) {
            throw e;
        }
        catch (OutOfMemoryError oom){
            throw oom;
        }
        finally{
            // Runs on every path, including the early null return after a cancel.
            closeStreams("HTTPREQUEST",hcon, in, out, utfReader, writer);
        }

        //Operation is completed and no abort was requested so complete with the fully downloaded page.
        if(shouldAbort(op)){
            return null;
        }
        else{
            byte[] pageData = null;
            try{
                // Type 1 returns the raw bytes filled only by op 4, type 0 parses the text into a
                // MirageResponseParser, and any other type returns null.
                switch (respType) {
                    case 1:{
                         return localData;
                        }
                    case 0:
                        pageData = Message.encodeText(page); 
                        MirageResponseParser res = new MirageResponseParser();
                        res.ready = false;


                        if(pageData == null){
                            //Parse the response from the input stream
                            res.parse(in);
                        }
                        else{
                            //Parse the response from the byte array
                            res.parse(pageData);
                        }

                        return res;
                    default:
                        return null;
                }
            }
            catch(Exception e){
                throw e;
            }
            catch(OutOfMemoryError oom){
                throw oom;
            }
            finally{
                page = null;
                url = null;
                sendParams = null;
                pageData = null;
            }
        }
   }


    /**
     * Closes output, writer, input, reader and connection in that order, swallowing each error so
     * one failed close cannot stop the rest. Because the method is synchronized, a cancel from
     * another thread waits until a close already in progress has finished.
     */
    private synchronized void closeStreams(String tag,HttpConnection hcon, InputStream in, OutputStream out
            , Utf8Reader utfReader, OutputStreamWriter writer) {
        if(!closing){
            closing = true;
        }
        else{
            return;
        }

        try{
            if (out != null) {
                out.close();
                out = null;
            }
        }
        catch(Throwable e){

        }

        try{
            if (writer != null) {
                writer.close();
                writer = null;
            }
        }
        catch(Throwable e){
            //eat the closing stream exception
        }

        try{
            if (in != null) {
                in.close();
                in = null;
            }
        }
        catch(Throwable e){
            //eat the closing stream exception
        }

        try{
            if(utfReader != null){
                utfReader.close();
                utfReader = null;
            }
        }
        catch(Throwable e){
            //eat the closing stream exception
        }

        try{
            if(hcon != null){
                hcon.close();
                hcon = null;
            }
        }
        catch (Exception e) {
            //Eat any closing exception
        }

        closing = false;
    }

    private String buildMirageRequest(Object[] records, int pageSize,
            int num, int type) throws Exception{
            // Builds one fetch request for a page of records: records[0] holds ids and records[1]
            // times, and entries whose time is -1 are skipped. For example ids {4, 9, 12} with
            // times {100, -1, 300} give item="4,12" time="100,300".
            String order = (String)localRequest[2];
            long[] times = (long[])records[1];
            long[] ids = (long[])records[0];

            StringBuffer mirageRequest = new StringBuffer("<mirage_request>");

            StringBuffer items = new StringBuffer();
            StringBuffer timeStamps = new StringBuffer();
            items.append("item=\"");
            timeStamps.append("time=\"");
            for(int x = 0; x < pageSize; x++){
                if(times[x] != -1){
                    items.append(ids[x]+",");
                    timeStamps.append(times[x]+",");
                }
            }
            // Removes the trailing comma left by the loop.
            items.deleteCharAt(items.length()-1);
            timeStamps.deleteCharAt(timeStamps.length()-1);
            items.append("\"");
            timeStamps.append("\"");
            // The list type code picks the request tag; num carries the server page limit and
            // order comes from the local request.
            mirageRequest.append(mesgTagForCode((byte)type));
            mirageRequest.append(" " + items + " " + timeStamps);
            mirageRequest.append(" num=\"" + num +"\" order=\""+order+"\"/>");
            mirageRequest.append("</mirage_request>");
            // The XML is url-encoded and sent as the msgfetchreq parameter after the common
            // parameters.
            StringBuffer resBuff = appendCommonParams(new StringBuffer(""));
            resBuff.append("&msgfetchreq="+ContentScreen.instance().urlEncode(mirageRequest.toString()));
            mirageRequest = null;
            items = null;
            timeStamps = null;
           return resBuff.toString();
    }

    /**
     * Fetches one message: localRequest holds the list name, item index and message id. The
     * request is posted as op 2 so it can be cancelled, and any fail reason is put first in the
     * failure list handed to the screen.
     */
    private void fetchMessageById() throws RecordStoreFullException{
        try {
            String type = (String) localRequest[0];
            String index = (String) localRequest[1];
            String messageId = (String) localRequest[2];
            
             StringBuffer httpParams = appendCommonParams(new StringBuffer(""));
            StringBuffer mirageRequest = new StringBuffer("");
            mirageRequest.append("<mirage_request>" + mesgTagForName(type) + " item=\"" +
                   index + "\" id=\"" + messageId + "\"/>" + "</mirage_request>");

            httpParams.append("&msgfetchreq="+ContentScreen.instance().urlEncode(mirageRequest.toString()));

            Object[] request = {new Integer(2), 
                new Integer(0),
                Viewer.fetchUrl, httpParams.toString()};
            
            MirageResponseParser response =
                (MirageResponseParser)doHttpRequest(request);

            if(response.failReason != null){
                if(response.failures == null){
                    response.failures = new Vector();
                }
               response.failures.insertElementAt(response.failReason,0);
            }

            ContentScreen.instance().processMessages(response.failures);
            response = null;
        }
        catch (RecordStoreFullException ex) {
            throw ex;
        }
        catch (Throwable e) {
            Viewer.errorLog.log(e,(short)7);
        }
    }

    /**
     * For each of the five list types, sends the stored ids in pages of deviceMaxRecords, one POST
     * per page. With 23 ids and a page size of 10 the loop sends ids 0-9 and 10-19, and the
     * remainder block sends 20-22.
     */
    private void fetchMirageItems() throws Throwable{
        String order = (String)localRequest[2];
        Vector[] idLists;
        idLists = MessageStore.buildIndexLists(localRequest);
       // Build an Mirage fetch request to ask for all messages between and including the
       //specified times for each record of that particular type
        int messageTotal = 0;//Sum of the message counts reported by the server
        int deviceMaxRecords;
        int serverMaxRecords;
        boolean nochanges = true;
        Object[] request = {new Integer(2), new Integer(0),
                           Viewer.fetchUrl, null};

        // Settings 5 and 4 are Shorts: the device page size and the server's record limit.
        deviceMaxRecords = ((Short)MessageStore.settings[5]).shortValue();
        serverMaxRecords = ((Short)MessageStore.settings[4]).shortValue();

        // The index x doubles as the type code passed to mesgTagForCode.
        for(int x = 0; x < 5; x++){
            if(idLists[x] == null)
                continue;//No results were located for the given message type.

            int startIndex = 0;
            int endIndex = idLists[x].size() - 1;
            int pagePos = startIndex + deviceMaxRecords - 1;
            
            while(pagePos <= endIndex){
                try {
                    Object[] records = MessageStore.readRecordIds(idLists[x],startIndex,pagePos);
                    request[3] = buildMirageRequest(records, (pagePos - startIndex + 1), serverMaxRecords, x);
                    MirageResponseParser response = (MirageResponseParser)doHttpRequest(request);
                    //Check for an error in the failure vector.
                    messageTotal += response.messageCount;//Update the progress counter
                    if(response.failReason != null){
                        if(response.failures == null){
                            response.failures = new Vector();
                        }
                        response.failures.insertElementAt(response.failReason, 0);
                        nochanges = false;
                    }
                    
                    if(response.failures != null && response.failures.size() >0){
                        nochanges = false;
                    }
                    
                    response = null;
                }
                //If there was an issue with the network connection stop and inform the user
                catch(ConnectionNotFoundException cnf){
                    throw cnf;
                }
                catch (RecordStoreFullException ex) {
                    throw ex;
                }
                catch(Exception e){
                    //Eat the exception and allow the next page to execute..
                    nochanges = false;
                    // A network error also ends the fetch, because later pages would fail the same
                    // way.
                    if(e.getMessage().equals(Viewer.networkErrorText)){
                        throw e;
                    }
                }

                // The next page starts right after the previous one.
                startIndex = pagePos + 1;
                pagePos = startIndex + deviceMaxRecords - 1;
            }//Request all remaining results..

            // Sends the ids left over after the last full page.
            if(startIndex <= endIndex){
                try {
                    Object[] records = MessageStore.readRecordIds(idLists[x], startIndex,endIndex);
                    request[3] = buildMirageRequest(records, (endIndex - startIndex + 1), serverMaxRecords, x);
                    MirageResponseParser response = (MirageResponseParser)doHttpRequest(request);
                    //Check for an error in the failure vector.
                    messageTotal += response.messageCount;//Update the progress counter
                    if(response.failReason != null){
                        if(response.failures == null){
                            response.failures = new Vector();
                        }
                        response.failures.insertElementAt(response.failReason, 0);
                        nochanges = false;
                    }
                    
                    if(response.failures != null && response.failures.size() >0){
                        nochanges = false;
                    }
                    
                     response = null;
                    records = null;
                }
                catch(ConnectionNotFoundException cnfe){
                    throw cnfe;
                }
                catch (RecordStoreFullException ex) {
                    throw ex;
                }
                catch(Exception e){
                    //Eat the exception and allow the thing to execute..
                    nochanges = false;
                    if(e.getMessage().equals(Viewer.networkErrorText)){
                        throw e;
                    }
                }
            }

            idLists[x] = null;
        }

        // Only when every page succeeded without failures is the message cache rebuilt from
        // localRequest[3] and the list type in localRequest[0], and the screen shown the resulting
        // selection.
        if(nochanges == true){
            byte type = ((Byte)localRequest[0]).byteValue();
            byte selection = MessageStore.buildMessageCache(((Integer)localRequest[3]).intValue(), type);
            ContentScreen.instance().handleChoice(selection,false);
        }
   }

    /**
     * Maps a list type code from 0 to 4 to its request tag; any other code gives null.
     */
    private String mesgTagForCode(byte typeCode){
        if(typeCode == 2){
            return "<mesg_chan_req";
        }
        else if(typeCode == 3){
            return "<mesg_blog_req";
        }
        else if(typeCode == 4){
            return "<mesg_community_req";
        }
        else if(typeCode == 1){
            return "<mesg_inbox_req";
        }
        else if(typeCode == 0){
           return "<mesg_contact_req";
        }

        return null;
    }

    /**
     * Same tags as mesgTagForCode, chosen by list name; an unknown name gives null.
     */
    private String mesgTagForName(String name){
        if(name.equals("channel")){
            return "<mesg_chan_req";
        }
        else if(name.equals("blog")){
            return "<mesg_blog_req";
        }
        else if(name.equals("community")){
            return "<mesg_community_req";
        }
        else if(name.equals("inbox")){
            return "<mesg_inbox_req";
        }
        else if(name.equals("contact")){
           return "<mesg_contact_req";
        }

        return null;
    }

    /**
     * Merges the name=value entries of levels 0 to fieldsLevel into one table, splitting at the
     * first '='. Null levels and entries without '=' are skipped, and a name repeated at a later
     * level overwrites the earlier value, so "to_user=u1,u2" is stored under to_user as "u1,u2".
     */
    private Hashtable parseFields(Vector[] fields, int fieldsLevel) throws Exception{
        //Collect the name=value pairs of every level up to fieldsLevel
        int loc;
        Hashtable vars = new Hashtable();
        
        for(int x =0; x <= fieldsLevel; x++){
            if(fields[x] == null)
                continue;

            Vector field = fields[x];
            int limit = field.size();
            for(int y = 0; y < limit; y++){
                String str = (String)field.elementAt(y);

                loc = str.indexOf("=");
                if(loc != -1){
                    vars.put(str.substring(0,loc),str.substring(loc+1));
                }
            }

            field = null;
        }
        return vars;
    }

    /**
     * Turns a comma-separated list into u elements with the escaped name used as both attribute
     * and body; "u1,u2" gives two elements. A trailing comma adds no empty entry, but two commas
     * in a row add one with an empty name.
     */
    private String buildUserList(String list){
        StringBuffer user = new StringBuffer();
            if(list != null && list.length() != 0){
                    int start = 0;
                    int end = list.length();
                    int nextIndex = 0;
                    while(start < end){
                        nextIndex = list.indexOf(',', start);
                        String toUser;
                        if(nextIndex == -1){
                            //last one
                            toUser = list.substring(start);
                            start = end;
                        }
                        else{
                           //Have a nameKey
                            toUser = list.substring(start, nextIndex);
                            start = nextIndex+1;
                        }
                        user.append("<u name=\"" +escapeXml(toUser) +  "\">" + escapeXml(toUser) +
                             "</u>");
                    }//end of inner while
                }//End of if
           return user.toString();
    }

    /**
     * Pairs the i-th name with the i-th Long in recipients, so recipients must hold at least one
     * id per name; "g1,g2" with ids {11, 12} gives <c name="g1">11 </c><c name="g2">12 </c>.
     */
    private String buildGroupList(String list, Vector recipients){
        StringBuffer groups = new StringBuffer();
            if(list != null && list.length() != 0){

                int nameIndex = 0;
                int start = 0;
                int end = list.length();
                int nextIndex = 0;
                long communityId;
                String toGroup = null;
                Long value;

                while(start < end){
                        nextIndex = list.indexOf(',', start);
                        if(nextIndex == -1){
                            //End of fields
                            toGroup = list.substring(start);
                            start = end;
                        }
                        else{
                           toGroup = list.substring(start, nextIndex);
                           start = nextIndex+1;
                        }

                        value = (Long)recipients.elementAt(nameIndex);
                        communityId = value.longValue();
                        groups.append("<c name=\"" + escapeXml(toGroup) + "\">" + communityId +
                             " </c>");

                      nameIndex++;
                    }//End of inner while
                }//End of if
           return groups.toString();
    }

    /**
     * Same splitting as buildUserList, written as e elements.
     */
    private String buildEmailList(String list){
        StringBuffer email = new StringBuffer();
        if(list != null && list.length() != 0){
                    int start = 0;
                    int end = list.length();
                    int nextIndex = 0;
                    String toEmail;
                    while(start < end){
                        nextIndex = list.indexOf(',', start);
                        if(nextIndex == -1){
                            //last one
                            toEmail = list.substring(start);
                            start = end;
                        }
                        else{
                           //Have a nameKey
                            toEmail = list.substring(start, nextIndex);
                            start = nextIndex+1;
                        }
                        email.append("<e name=\"" + escapeXml(toEmail)
                                + "\">" + escapeXml(toEmail) + "</e>");
                     }
                }

           return email.toString();
    }
    
    //Replace the <to> section of a stored message with the given recipients
    private final static String endTag = "</to>";
    /**
     * Deletes from the first "<to>" through the first "</to>" and inserts the new recipients at
     * the same position; when either tag is missing the message is returned unchanged.
     */
    private String replaceToSection(String message, String recips){
        StringBuffer buildFrame = new StringBuffer(message);
        if(message != null){
            int startTag = message.indexOf("<to>");
            int endTagIndex = message.indexOf(endTag);
            if(startTag != -1 && endTagIndex != -1){
                buildFrame.delete(startTag, endTagIndex + endTag.length());
                buildFrame.insert(startTag, recips);//Insert the new node at the start of the other element
            }
        }

       return buildFrame.toString();
    }


    /**
     * Shortens HTML to roughly 1024 characters while keeping it well formed: tags and text are
     * copied until the limit is reached or an end tag does not match the innermost open tag, and
     * then every tag still open is closed in reverse order.
     */
    private String truncateHtml(String html) throws Exception{
        Vector tagStack = new Vector();
        StringBuffer output = new StringBuffer();

        
        // The parser is relaxed and resolves entities, so copied text is written with its entities
        // already decoded.
        MarkupParser parser = new MarkupParser(new Utf8Reader(new ByteArrayInputStream(Message.encodeText(html)), "UTF-8"));
        parser.relaxed = true;
        parser.resolveEntities = true;
        int tokenType;
        String tagName;
        // Tags count toward the length as well, so the result can exceed 1024 characters by the
        // tags copied and closed.
        while (parser.next() != MarkupParser.END_DOCUMENT && output.length() <= 1024) {
            tokenType = parser.getEventType();

            if(tokenType == MarkupParser.START_TAG){
                tagName = parser.getName();
                appendOpenTag(parser,tagName,output,false);
                tagStack.addElement(tagName);
                tagName = null;
                continue;
            }

            if(tokenType == MarkupParser.END_TAG){
                tagName = parser.getName();
                // A matching end tag pops the stack; a mismatched one falls through to the break
                // and ends the copy.
                if(tagName.equals(tagStack.lastElement())){
                    tagStack.removeElementAt(tagStack.size()-1);
                    output.append("</"+tagName+">");
                    continue;
                }
            }
            else{
               if(tokenType != MarkupParser.TEXT){
                   continue;
               }

               String text = parser.getText();
               if(text ==null){
                   continue;
               }
               
               // Text that fits is copied whole; otherwise it is cut to fill exactly 1024
               // characters and the copy ends, so with 1000 characters written a 50-character text
               // contributes 24.
               if(output.length() + text.length() < 1024){
                    output.append(text);
                    continue;
               }

               output.append(text.substring(0,1024-output.length()));
               text = null;
            }

            //A mismatched end tag or a full buffer ends the scan
            break;
        }//end of while

        // Closes the open tags innermost first.
        while(tagStack.size() >0){
            output.append("</"+tagStack.lastElement()+">");
             tagStack.removeElementAt(tagStack.size()-1);
        }

        tagStack = null;
        return output.toString();
    }


    /**
     * Rebuilds a start tag from the parser's current event, with every attribute value in double
     * quotes and escaped only when escape is true; truncateHtml passes false.
     */
    private void appendOpenTag(MarkupParser parser, String tagName, StringBuffer result, boolean escape){
        result.append("<");
        result.append(tagName);
        int attCount = parser.getAttributeCount();

        if(attCount == 0){
            result.append(">");
        }
        else{
            for(int x =0; x < attCount; x++){
                result.append(" ");
                result.append(parser.getAttributeName(x)+"=");
                 if(escape){
                    result.append("\"" + ThreadManager.getInstance().escapeXml(parser.getAttributeValue(x)) + "\"");
                }
                else{
                    result.append("\"" + parser.getAttributeValue(x) + "\"");
                }
            }
            result.append(">");
        }
    }
            
    // Method: sendPendingSms,Called to start the process of sending SMS
    //Messages to a list of phone numbers.
    private void sendPendingSms(Object[] request){
        // request[2] holds the phone numbers and request[3] the text. Each number is sent
        // separately, and one whose send fails or throws is collected, so the screen learns which
        // numbers failed and whether there were any numbers at all.
        Vector recipients = (Vector)request[2];
        String message = (String)request[3];
        int x;
        boolean success;
        String recip;
        Vector failures = new Vector();
        
        if(recipients != null && recipients.size() >0){
             for(x = 0; x < recipients.size(); x++){
                    success = false;
                    recip = (String)recipients.elementAt(x);
                    try{
                        success = sendSms(recip, message,null);
                    }
                    catch(Exception e){
                        //Eat it
                    }

                    if(!success){
                        failures.addElement(recip);
                    }
                }//end of for

                recipients = null;
                ContentScreen.instance().showSmsResult(failures, true,false);
        }
        else{
            ContentScreen.instance().showSmsResult(failures, false,false);
        }
        
    }

    private boolean sendSms(String recipientNum, String message, String fromNum) throws Exception{
        MessageConnection msgConn = null;
        msgConn = (MessageConnection)Connector.open("sms://"+recipientNum);
        try{
            // create TextMessage
            TextMessage textMsg = (TextMessage)msgConn.newMessage("text");

            if(fromNum != null) {
                textMsg.setAddress(fromNum);
            }

            textMsg.setPayloadText(message);
            msgConn.send(textMsg);
        }
        finally{
            msgConn.close();
        }
        return true;
    }

    //Runs the current request and hands its response to the screen
    private void processRequest(){
        // Runs the slot-0 request: op 5 sends SMS without HTTP, every other op goes through
        // doHttpRequest. A failure during a cancel counts as status 1 and is not logged; other
        // failures are logged and give -1.
        int status = 0;//0 ok, 1 cancelled, -1 failed
        Object[] request = currentRequest;
        if(((Integer)request[0]).intValue() == 5){
            sendPendingSms(request);
            currentRequest = null;
            ContentScreen.instance().setRequestRunning(false,false);
            return;
        }

        MirageResponseParser response;
        try{
            response = (MirageResponseParser)doHttpRequest(request);
            if(cancelled){
                status = 1;
            }
            // Cleared after every request so a later request is not aborted by an old cancel.
            cancelled = false;
        }
        catch(Throwable e){
            response = null;
            if(cancelled){
                status = 1;
            }
            cancelled = false;
            if(status == 0){
                status = -1;
                Viewer.errorLog.log(e);
            }
        }

        // Read before the branches below clear currentRequest.
        boolean addToHistory = ((Boolean)currentRequest[4]).booleanValue();
        // currentRequest is cleared before each screen call, so a request started from inside that
        // call is accepted by startRequest. The response selects the handling: a message result
        // shows a dialog, unread counts update the store, a fail reason shows an error, and a page
        // with attributes is displayed.
        if(response != null){
            if(response.messageResult != null){
                currentRequest = null;
                ContentScreen.instance().showDialog(response.messageResult);
                response.messageResult = null;
            }
            else if(response.unreadCounts != null){
                currentRequest = null;
                MessageStore.applyServerCounts(response.unreadCounts);
            }
            else if(response.failReason != null){
                currentRequest = null;
                ContentScreen.instance().showError(response.failReason);
            }
            else{
                String pageName = (String)currentRequest[5];
                if(response.attributes == null){
                    currentRequest = null;
                    ContentScreen.instance().finishRequest(addToHistory, (byte)status);
                }
                else{
                    currentRequest = null;
                    try{
                        ContentScreen.instance().showPage((byte)3, (byte)-1, response, pageName, addToHistory);
                    }
                    catch(Exception e){
                        Viewer.errorLog.log(e);
                    }
                    ContentScreen.instance().setPageLoaded(true);
                }
            }
            response = null;
        }
        else{
            currentRequest = null;
            ContentScreen.instance().finishRequest(addToHistory, (byte)status);
        }

        // Runs on every path except op 5, which switched the indicators off earlier.
        ContentScreen.instance().setRequestRunning(false,false);
    }
    
    /**
     * Sleeps 500 ms, then checks the stop flag before calling tick, so shutdown takes effect
     * within about half a second. An interrupt also stops the loop, while exceptions from tick are
     * logged and the loop goes on.
     */
    private void runPollLoop(){
        while(true){
            try {
                Thread.sleep(500);
            }

            catch(InterruptedException die){
                    stopFlags[1] = true;//Shutdown timer thread
            }

            if(stopFlags[1] == true){
                return;
            }

            try {
                 ContentScreen.instance().tick();
            }
            catch(Exception e){
                Viewer.errorLog.log(e);
            }
        }
    }

    /**
     * Each pass handles either the local operation or one outgoing message, the local operation
     * first, and then checks under the slot lock whether to exit.
     */
    private void runMessageLoop(){
        while(true){
            //Start a new HTTP call from the user
            if(localRequest != null){
                try{
                   Object id = localRequest[0];

                   // A Byte id starts a list fetch, skipped when the operation was already
                   // cancelled; a String id fetches a single message.
                   if(id instanceof Byte){
                        //Fetch the messages of the requested lists from the server
                        if(!cancelled)
                            fetchMirageItems();
                   }
                   else if(id instanceof String){
                        fetchMessageById();
                   }

                   localRequest = null;
                   cancelled = false;
                }
                catch (RecordStoreFullException ex) {
                    localRequest = null;
                    Viewer.errorLog.log(ex, (short)7);
                }
                catch(Throwable e){
                    localRequest = null;
                    // A failure caused by a cancel tells the screen with choice -1 instead of
                    // logging.
                    if(cancelled){
                        try{
                            ContentScreen.instance().handleChoice(-1,true);
                        }
                        catch(Exception error){}
                    }
                    else{
                        Viewer.errorLog.log(e, (short)7);
                    }
                    cancelled = false;
                }

                ContentScreen.instance().setReloading(false);
            }
            else if(!sendQueue.isEmpty()){
                String sendParams = null;
                Integer threadKey = (Integer)sendQueue.elementAt(0);//Grab the thread ID
                int tries = 0;
                try{
                    // The post body is built once from the stored record and reused for each
                    // attempt.
                    sendParams = MessageStore.buildPostRequest(threadKey.intValue());
                    while((tries < 3)){
                        // Rebuilt for each attempt so last_sync_trans and time are current; op 3
                        // is not cancellable.
                        Object[] request = {new Integer(3),
                                new Integer(0), Viewer.postUrl,
                                appendCommonParams(new StringBuffer("")).append("&postmessage="+
                                    ContentScreen.instance().urlEncode(sendParams)).toString()};

                        MirageResponseParser response = new MirageResponseParser();
                        try{
                            response = (MirageResponseParser)doHttpRequest(request);
                            // The server's fail reason, or null on success, goes to the screen as
                            // the message status.
                            ContentScreen.instance().updateStatus(threadKey.intValue(), response.failReason);
                            sendQueue.removeElementAt(0);//REmove the sucesfully send message
                            break;
                        }
                        catch(ConnectionNotFoundException cnf){
                             if(++tries == 3){
                                sendQueue.removeElementAt(0);//REmove the squooshed entry

                                //pass an error response to the viiew
                                ContentScreen.instance().updateStatus(threadKey.intValue(), "Connection Failure");
                            }
                        }

                        request = null;
                        response = null;
                    }

                }
                catch (RecordStoreFullException ex) {
                    // A full record store drops every queued message, not just the head.
                    sendQueue.removeAllElements();
                    Viewer.errorLog.log(ex, (short)7);
                }
                catch(Throwable e){
                    try{
                        // Any other error drops the head and flags its record, so one bad message
                        // cannot block the queue.
                        sendQueue.removeElementAt(0);
                        MessageStore.setRecordFlag(threadKey.intValue(), "Error occured while sending message.");
                    }
                    catch(Exception e2){
                        //eat any exceptions
                    }

                    Viewer.errorLog.log(e, (short)7);
                }
                finally{
                    sendParams = null;
                }
             }


            // Exits only when no local operation and no queued message remain, or when stopped;
            // holding the lock keeps this check and startThread from interleaving.
            synchronized(locks[2]){
                if((localRequest == null && sendQueue.isEmpty()) || stopFlags[2]){
                    threads[2] = null;
                    return;
                }
            }

        }//end of while
    }

    /**
     * Takes one URL per pass, removing it before downloading so a failing URL is not retried,
     * skips URLs already cached, and downloads the rest as op 4 with the screen's size and color
     * count. Every outcome is reported through setImage, with null data after a failure.
     */
    private void runImageLoop(){
        while(true){
             try{
                while(true){
                    currentImage = null;
                    
                    if(imageQueue!= null && imageQueue.size() > 0){
                        String strUrl = (String)imageQueue.elementAt(0);//Find the next item not in the cache
                        imageQueue.removeElementAt(0);//Clear the first item out of the buffer
                        byte[] data = null;
                        // Already cached, so the loop moves on to the next URL without a request.
                        if(MessageStore.getCachedImage(strUrl) != null){
                            //image is processed and exists in the cache
                            data = null;
                            continue;
                        }
                        else if(data != null){
                            ContentScreen.instance().setImage(strUrl, data, false);
                            data = null;
                            break;
                        }
                        else{
                            //Image was not loacted in the cache.
                            //Retrieve from the server.
                            currentImage = strUrl;
                            imageAttempts = 0;
                            try{
                                // The screen's content height, text width and color count are sent
                                // so the server can size the image for the display.
                                int contentHeight = ContentScreen.instance().getContentHeight();
                                int textWidth = ContentScreen.instance().getTextWidth();
                                int colorCount = ContentScreen.instance().getColorCount();
                                StringBuffer reqBuff = new StringBuffer(
                                    "url="+ContentScreen.instance().urlEncode(strUrl)+
                                    "&height="+contentHeight+"&width="+textWidth+"&color="+colorCount);
                                // Response type 1 makes doHttpRequest return the raw bytes.
                                Object[] request = {new Integer(4),
                                        new Integer(1),
                                        Viewer.imageUrl + "?"
                                        + reqBuff.toString(), null};
                                data = (byte[])doHttpRequest(request);
                                ContentScreen.instance().setImage(strUrl, data, true);
                                data = null;
                            }
                            catch (Throwable e) {
                                try{
                                    // Null data tells the screen that this image failed.
                                    ContentScreen.instance().setImage(strUrl, null, false);
                                }
                                catch(Exception e2){
                                    
                                }
                                Viewer.errorLog.log("THM:ImgFetchProcesss", e);
                            }
                        }

                        currentImage = null;

                        break;
                    }

                    // An empty queue ends the inner loop.
                    break;
                }
            }
            catch(Exception error){
                try{
                    imageQueue.removeAllElements();
                }
                catch(Exception ex){
                    stopFlags[3] = true;
                }
            }
            catch(OutOfMemoryError oom){
                // Running out of memory empties the image cache to free memory before anything
                // else is tried.
                try{
                    //Wipe out the image cache.
                    MessageStore.clearImageCache();
                    Viewer.errorLog.log(oom);
                }
                catch(Throwable t){
                    
                }
            }
            
            // Loops again while URLs remain and the slot is not stopped; otherwise the slot is
            // cleared under the lock so the next queueImage starts a new thread.
            synchronized(locks[3]){
                if(imageQueue != null && !imageQueue.isEmpty() && !stopFlags[3]){
                    continue;
                }
                threads[3] = null;
            }
            return;
        }
    }

    /**
     * At ten entries the item at index 9 is replaced, so the nine oldest are kept and the newest
     * URL takes the last place; u0 to u9 plus u10 gives u0 to u8 and u10.
     */
    private void addImageUrl(String url){
        if(imageQueue == null){
            imageQueue = new Vector();
        }

        //Keep at most ten queued images.
        if(imageQueue.size() >=  10){
            imageQueue.removeElementAt(9);//Remove the tenth item in the queue
        }

        imageQueue.addElement(url);//Loading thread will fetch it

    }

    /**
     * Returns the live static queue, shared with the message loop.
     */
    public Vector getSendQueue(){
        return sendQueue;
    }

    /**
     * Returns the pending local operation itself, or null when none is waiting.
     */
    public Object[] getLocalRequest(){
        return localRequest;
    }

    /**
     * Returns 0 when the queue has not been created.
     */
    public int getImageQueueSize(){
        if(imageQueue != null)
            return imageQueue.size();
        else
            return 0;
    }

    /**
     * True only while slot 3 has a download in progress.
     */
    public boolean isFetchingImage(){
        if(currentImage != null){
            return true;
        }
        
        return false;
    }
}
