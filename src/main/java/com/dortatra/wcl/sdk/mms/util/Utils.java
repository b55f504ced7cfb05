package com.dortatra.wcl.sdk.mms.util;

import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.AppSettingsHandler;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.mms.module.MmsModule.SEND_MMS_RESULTS;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import wit.android.provider.Telephony;
import wit.com.android.mms.ui.UriImage;
import wit.com.google.android.mms.MmsException;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduPart;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Static helpers that check MMS media files, build SendReq objects with a single-part body, and
 * store them as drafts.
 */
public class Utils {
	/**
	 * The Constant MMS_TYPE_AUDIO.
	 */
	private static final String MMS_TYPE_AUDIO = "audio";
	/**
	 * The Constant MMS_TYPE_VIDEO.
	 */
	private static final String MMS_TYPE_VIDEO = "video";
	/**
	 * The Constant MMS_TYPE_IMAGE.
	 */
	private static final String MMS_TYPE_IMAGE = "image";
	/**
	 * The Constant MMS_TYPE_TEXT.
	 */
	private static final String MMS_TYPE_TEXT = "text";

	/**
	 * MMS message class
	 */
	private static final String DEFAULT_MESSAGE_CLASS = "personal";
	/**
	 * Max available image width for MMS attachment
	 */
	private static final int IMAGE_WIDTH_LIMIT = 640;
	/**
	 * Max available image height for MMS attachment
	 */
	private static final int IMAGE_HEIGHT_LIMIT = 480;
	/**
	 * The Constant TAG.
	 */
	private static final String TAG = "MMSModule";
	/**
	 * The supported types.
	 */
	private List<String> supportedTypes = 
			Arrays.asList(new String[] {"image/", "video/", "audio/", "text/plain" });

	/**
	 * checks is media source valid or not
	 * 
	 * @param mediaSource
	 *            the media source
	 * @param mediaType
	 *            the media type
	 * @return SUCCESS on true or ERROR on false
	 */
	public static SEND_MMS_RESULTS mediaSourceValid(String mediaSource, MediaType mediaType){
		SEND_MMS_RESULTS result = SEND_MMS_RESULTS.SUCCESS;

		if( fileDoesNotExists( mediaSource )){
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "File does not exist.");
			result = SEND_MMS_RESULTS.ERROR_FILE_NOT_FOUND;
		}else if( ( !MMS_TYPE_IMAGE.equalsIgnoreCase(mediaType.getMajortype()) )  && fileIsBiggerThanAllowed( mediaSource )){
			result = SEND_MMS_RESULTS.ERROR_FILE_TOO_BIG;
		}else if( mediaSourceDoesNotMatchMediaType( mediaSource, mediaType )){
			ReportManagerAPI.log(LogLevel.LL_WARN ,TAG,"Media source file does mot match with MediaType");
			result = SEND_MMS_RESULTS.ERROR_FILE_NOT_MATCH_MEDIA_TYPE;
		}

		return result;
	}

	/**
	 * Check media source file with corresponding media type.
	 * 
	 * @param mediaSrc
	 *            - media source.
	 * @param mediaType
	 *            - MediaType.
	 * @return true - in case the file has not correspond to the given media
	 *         type; otherwise - false.
	 */
	public static boolean mediaSourceDoesNotMatchMediaType(String mediaSrc, MediaType mediaType) {
		boolean result = false;
		String mType = getMediaTypeFromMediaSource( mediaSrc );

		// Audio and video are accepted for any extension.
		if( MMS_TYPE_AUDIO.equalsIgnoreCase( mediaType.getMajortype() ) 
				|| MMS_TYPE_VIDEO.equalsIgnoreCase( mediaType.getMajortype() )){
			// audio and video are accepted without checking the extension
			result = false;
		}else if( MMS_TYPE_IMAGE.equalsIgnoreCase( mediaType.getMajortype() )){
			String[] supportedTypes = {"jpeg", "bmp", "jpg", "gif", "png"};
			result = true;
			for (String supportedType : supportedTypes) {
				// getMediaTypeFromMediaSource returns the extension lowercased, so "PHOTO.JPG"
				// matches "jpg".
				if (mType.equals(supportedType)) {
					result = false;
					break;
				}
			}
		}else if( MMS_TYPE_TEXT.equalsIgnoreCase( mediaType.getMajortype() )){
			result = false;
		}else if( "application/vnd.wap.mms-message".equalsIgnoreCase( mediaType.toString() )){
			result = false;
		}else{
			// Any other major type is rejected.
			result = true;
		}

		return result;
	}

	/**
	 * File does not exists.
	 * 
	 * @param fileSrc
	 *            the file src
	 * @return true, if the file does not exist
	 */
	private static boolean fileDoesNotExists(String fileSrc) {
		File fileWork = new File( fileSrc );
		return !fileWork.exists();
	}

	/**
	 * Check image size and generate pdu part.
	 * 
	 * @param context
	 *            - a context.
	 * @param imageSrc
	 *            - a source of image.
	 * @return correspond to the image pdu part; null - in case of any error
	 *         on image resize.
	 */
	public static PduPart checkImageSizeAndGeneratePduPart(Context context, String imageSrc) {
		PduPart pduPart = null;
		File fileImage = new File( imageSrc );
		Uri uriImage =  Uri.fromFile( fileImage );
		UriImage imageAttach = new UriImage( context, uriImage);
		ReportManagerAPI.log(LogLevel.LL_DEBUG,TAG, "Checking size of photo: " + imageSrc + "  with size: " + fileImage.length() + "  the limit size is: " + AppSettingsHandler.getMaxMmsSize());
		// The image is resized to fit within 640x480 and the byte limit only when the file exceeds
		// the limit. A null part is passed back, and addBodyToSendRequest treats it as failure.
		if(fileImage.length() > AppSettingsHandler.getMaxMmsSize()){
			pduPart = imageAttach.getResizedImageAsPart( IMAGE_WIDTH_LIMIT,	IMAGE_HEIGHT_LIMIT, AppSettingsHandler.getMaxMmsSize() );
		}
		else{
			pduPart = imageAttach.getNotResizedImageAsPart();
		}

		return pduPart;
	}

	/**
	 * Checks if is file biggerthan allowed.
	 * 
	 * @param fileSrc
	 *            the file src
	 * @return true, if is file biggerthan allowed
	 */
	public static boolean fileIsBiggerThanAllowed(String fileSrc) {
		boolean result = false;
		File fileToSend = new File( fileSrc );
		// current size limit is AppSettingsHandler.getMaxMmsSize()B
		long fileSize = fileToSend.length();
		// File.length returns 0 for a missing file, so a nonexistent path passes this check.
		// mediaSourceValid tests existence before size for this reason.
		if (fileSize > AppSettingsHandler.getMaxMmsSize()) {
			ReportManagerAPI.log(LogLevel.LL_WARN,TAG, "File size '" + fileSize +"' is bigger that '" + AppSettingsHandler.getMaxMmsSize()+"'.");
			result = true;
		}

		return result;
	}

	/**
	 *  Returns the type of the media called mediaSrc
	 * @param mediaSrc
	 * @return the type of the media.
	 */
	public static String getMediaTypeFromMediaSource(String mediaSrc ){
		String type = null;

		if( mediaSrc == null ){
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG,"getMediaTypeFromMediaSource | The media source url '" + mediaSrc + "' must have the extension of the file.");
		}else{
			// check position of last point in the source path to extract media type in low case
			int lastPoint = mediaSrc.lastIndexOf(".");

			// check media source to be correct and extract correct media type from media source
			if( ( lastPoint != -1 ) && ((lastPoint + 1) <= mediaSrc.length()) ){
				type = mediaSrc.substring( lastPoint + 1 ).toLowerCase();
			}else{
				ReportManagerAPI.log(LogLevel.LL_WARN, TAG,"getMediaTypeFromMediaSource | The media source url '" + mediaSrc + "' must have the extension of the file.");
			}
		}

		return type;
	}

	/**
	 * Checks if is invalid.
	 * 
	 * @param mmsId
	 *            the mms id
	 * @param to
	 *            the to
	 * @param mediaSource
	 *            the media source
	 * @return true, if is invalid
	 */
	public static boolean paramsAreInvalid( String mmsId, String to, String mediaSource ){
		// Invalid is assumed until every check passes. Only the first failing check is logged.
		boolean result = true;

		if(mmsId == null || mmsId.length() == 0){
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mmsId is invalid");
		}else if(to == null || to.length() == 0){
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "to is invalid");
		}else if(mediaSource == null || mediaSource.length() == 0){
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mediasource is invalid");
		}else if( getMediaTypeFromMediaSource( mediaSource ) == null ){
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "getMediaTypeFromMediaSource is null");
		}else{
			result = false;
		}

		return result;
	}

	/**
	 * Encode strings.
	 * 
	 * @param stringToEncode
	 *            the string to encode
	 * @return the encoded string value[]
	 */
	private static EncodedStringValue[] encodeStrings(String stringToEncode) {
		// The recipient string is wrapped as a single value and is not split, so several numbers
		// in one string become one address.
		EncodedStringValue[] encodedStrings = new EncodedStringValue[1];

		encodedStrings[0] = new EncodedStringValue(stringToEncode);

		return encodedStrings;
	}

	/**
	 * Encode strings.
	 * 
	 * @param stringToEncode
	 *            the string to encode
	 * @return the encoded string value[]
	 */
	private static EncodedStringValue[] encodeStrings(String[] stringToEncode) {
		// One encoded value is made per input string, in the same order.
		EncodedStringValue[] encodedStrings = new EncodedStringValue[ stringToEncode.length ];
		for (int i = 0; i < stringToEncode.length; i++) {
			encodedStrings[i] = new EncodedStringValue( stringToEncode[ i ] );
		}

		return encodedStrings;
	}

	/**
	 * Generate mms.SendReq with a body built from the media source.
	 * 
	 * @param context
	 *            - a context.
	 * @param mediaSrc
	 *            - a source of the media.
	 * @param mediaType
	 *            - the type of mime.
	 * @param fileName
	 *            - the name of the file.
	 * @return mms.SendReq object.
	 */
	public static SendReq generateRequest( Context context, String mediaSrc, MediaType mediaType, String fileName ){
		SendReq sendReq = new SendReq();

		addBodyToSendRequest( context, sendReq, mediaSrc, fileName, mediaType );

		return sendReq;
	}

	/**
	 * Generate request.
	 * 
	 * @param numbers
	 *            the numbers
	 * @param subject
	 *            the subject
	 * @param text
	 *            the text
	 * @return the send req
	 */
	public static SendReq generateRequest( String numbers, String subject, String text ){
		SendReq sendReq = new SendReq();

		EncodedStringValue[] encodedNumbers = encodeStrings( numbers );
		sendReq.setTo( encodedNumbers );
		sendReq.setSubject( new EncodedStringValue( subject ));		
		// MMS dates are in seconds, so milliseconds are divided by 1000. For example,
		// 1,700,000,000,123 ms becomes 1,700,000,000 s.
		sendReq.setDate( System.currentTimeMillis() / 1000 );
		// getBytes uses the platform default charset. The value is plain ASCII, so it encodes the
		// same everywhere.
		sendReq.setMessageClass( DEFAULT_MESSAGE_CLASS.getBytes() );


		return sendReq;
	}

	/**
	 * Generate send req.
	 * 
	 * @param context
	 *            the context
	 * @param mmsId
	 *            the mms id
	 * @param to
	 *            the to
	 * @param mediaSource
	 *            the media source
	 * @param fileName
	 *            the file name
	 * @param mediaType
	 *            the media type
	 * @param sendReq
	 *            the send req
	 */
	public static void generateSendReq( Context context, String mmsId, String to, String mediaSource, String fileName, 
			MediaType mediaType, SendReq sendReq ){

		if( addBodyToSendRequest(context, sendReq, mediaSource, fileName, mediaType ) ){
			// Header fields are set only after the body is built. If the body fails, sendReq is
			// left without recipients or a date, and the caller is not told.
			generateSendReq(context, mmsId, to, mediaSource, sendReq);
		}
	}

	/**
	 * Generate send req.
	 * 
	 * @param context
	 *            the context
	 * @param mmsId
	 *            the mms id
	 * @param to
	 *            the to
	 * @param mediaSource
	 *            the media source
	 * @param sendReq
	 *            the send req
	 */
	public static void generateSendReq(Context context, String mmsId, String to, String mediaSource, SendReq sendReq ){
		// The header is filled in place. The caller keeps the same sendReq object, and no
		// transaction id is set on this path.
		EncodedStringValue[] encodedNumbers = encodeStrings( to );
		sendReq.setTo( encodedNumbers );
		sendReq.setDate( System.currentTimeMillis() / 1000 );
		sendReq.setMessageClass( DEFAULT_MESSAGE_CLASS.getBytes() );

	}

	/**
	 * Generate send req.
	 * 
	 * @param context
	 *            the context
	 * @param mmsId
	 *            the mms id
	 * @param to
	 *            the to
	 * @param mediaSource
	 *            the media source
	 * @param fileName
	 *            the filename
	 * @param mediaType
	 *            the media type
	 * @param sendReq
	 *            the send req
	 * @return the draft message Uri
	 */
	public static Uri generateStoreSendReq(Context context, String mmsId, String to, String mediaSource, 
			String fileName, MediaType mediaType, SendReq sendReq ){

		if( addBodyToSendRequest(context, sendReq, mediaSource, fileName, mediaType ) ){
			// Null is returned both when the body cannot be built and when persisting fails.
			return generateStoreSendReq(context, mmsId, to, mediaSource, sendReq);
		}else{
			return null;
		}
	}

	/**
	 * Generate send req for storeMessage
	 * @param context
	 * @param mmsId
	 * @param to
	 * @param mediaSource
	 * @param sendReq
	 * @return the draft message Uri
	 */
	public static Uri generateStoreSendReq(Context context, String mmsId, String to, String mediaSource, SendReq sendReq ){
		EncodedStringValue[] encodedNumbers = encodeStrings( to );
		sendReq.setTo( encodedNumbers );
		sendReq.setDate( System.currentTimeMillis() / 1000 );
		sendReq.setMessageClass( DEFAULT_MESSAGE_CLASS.getBytes() );

		Uri messageUri = null;
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG,"setting transactionId:"+mmsId);
		// mmsId must be non-null here. paramsAreInvalid rejects a null or empty id.
		sendReq.setTransactionId(mmsId.getBytes());

		try
		{
			PduPersister persister = PduPersister.getPduPersister(context);
			// The request is stored in the draft box. On MmsException the error is logged and null
			// is returned instead of a Uri.
			messageUri = persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI);
		}
		catch ( MmsException e )
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,"Unable to persist Mms.", e);
		}

		return messageUri;
	}

	/**
	 * Adds the body to send req.
	 * 
	 * @param context
	 *            the context
	 * @param sendReq
	 *            the send req
	 * @param mediaSource
	 *            the media source
	 * @param fileName
	 *            the file name
	 * @param contentType
	 *            the content type
	 * @return true, if successful
	 */
	private static boolean addBodyToSendRequest(Context context, SendReq sendReq, String mediaSource, String fileName, MediaType contentType ){

		PduBody pduBody = null;
		PduPart pduPart = null;

		// A null name becomes "" because new File(null) throws. A part built from "" gets an empty
		// name.
		fileName = (null == fileName ? "" : fileName);
		File fileToSave = new File(fileName);

		// Add MMS body
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,"MMS mediaSource:" + mediaSource + " fileName:" + fileName+ " contentType:"+ contentType.toString() );
		// Image parts come entirely from the resize path, so fileName and the contentType string
		// are not applied to them here.
		if( MMS_TYPE_IMAGE.equalsIgnoreCase( contentType.getMajortype() )){
			//Resize photo if necessary
			pduPart = checkImageSizeAndGeneratePduPart(context, mediaSource);
			if (pduPart == null) {
				//something else happened, we couldn't resize the image due to incorrect source image (null/unreachable)
				return false;
			}
		}
		else if( MMS_TYPE_TEXT.equalsIgnoreCase( contentType.getMajortype() )){

			// Add MMS Text body
			pduPart = new PduPart();
			// Set Charset if it's a text media (106 = UTF-8).
			pduPart.setCharset( 106 );
			// Set file name (for example, "animal.jpg" for your_file.jpg.mms file)
			pduPart.setName( fileToSave.getName().getBytes());
			// Set Content-Type
			pduPart.setContentType( contentType.toString().getBytes());
			// Set Data Uri
			pduPart.setDataUri( Uri.fromFile(  new File( mediaSource )));
		}else{
			// Add MMS default body
			pduPart = new PduPart();
			// Set default Charset (4 = ISO-8859-1).
			pduPart.setCharset( 4 );
			// Set file name (for example, "animal.jpg" for your_file.jpg.mms file)
			pduPart.setName( fileToSave.getName().getBytes());
			// Set Content-Type
			pduPart.setContentType( contentType.toString().getBytes());
			// Set Data Uri
			pduPart.setDataUri( Uri.fromFile(  new File( mediaSource )));
		}

		// Create a body and add this body to sendReq.
		pduBody = new PduBody();
		// Add PduPart into body
		pduBody.addPart(pduPart);
		// Set body for send request
		sendReq.setBody(pduBody);
		// Set content type to multi-part
		sendReq.setContentType( "application/vnd.wap.multipart.mixed".getBytes());

		return true;
	}

	/**
	 * generates a complete file name path of the mms file to send.
	 * @param mms_id the mms identifier
	 * @return the complete path of the mms file
	 */
	public static String generateMmsName( int mms_id ){
		String tmpFilesPath = AppSettingsHandler.getTemporaryFilesPath();

		StringBuilder completeFileName = new StringBuilder( tmpFilesPath );
		// The slash is added only when missing, so the path never has a doubled slash. For
		// example, "/tmp" and id 7 give "/tmp/7_<millis>.mms". Two calls with the same id in the
		// same millisecond produce the same name.
		if(! tmpFilesPath.endsWith("/") ){
			completeFileName.append('/');
		}

		completeFileName.append( mms_id ).append("_").append( System.currentTimeMillis()).append(".mms");

		return completeFileName.toString();
	}   

	/**
	 * Join.
	 * 
	 * @param s
	 *            the s
	 * @param delimiter
	 *            the delimiter
	 * @return the string
	 */
	@SuppressWarnings("rawtypes")
	public static String join(Collection s, String delimiter) {
		StringBuilder builder = new StringBuilder();
		Iterator iter = s.iterator();
		while (iter.hasNext()) {
			builder.append( iter.next() );
			// The delimiter goes only between elements. For example, [a, b, c] with "," gives
			// "a,b,c", and an empty collection gives "".
			if (!iter.hasNext()) {
				break;
			}
			builder.append(delimiter);
		}
		return builder.toString();
	}
}
