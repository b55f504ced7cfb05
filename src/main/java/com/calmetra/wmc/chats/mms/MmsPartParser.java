/*
 * Turns a multimedia message PDU into a list of part objects and saves media parts to local files.
 * The constructor stores its inputs and runs parseMms at once, so getStatus, getSubject and
 * getParts return the parse result as soon as construction completes: FINISHED, or FAILED when
 * storage is unavailable. parseMms chooses the order of parts. When the SMIL part yields at least
 * one src and the body has more than two parts, parts follow those sources and retrieveContent
 * resolves each one. Otherwise every non-SMIL part is taken in body order. Each chosen part goes
 * through addPart, which classifies it by content type and names its file from the transfer id and
 * its list position.
 */
package com.calmetra.wmc.chats.mms;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import wit.com.google.android.mms.ContentType;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduPart;

/**
 * Class used to parse Mms parts
 * 
 * 
 */
public class MmsPartParser {

	/**
	 * Parser status
	 * 
	 * 
	 */
	public enum ParserStatus {
		/**
		 * IDLE holds only while the constructor runs, until parseMms replaces it with FINISHED or
		 * FAILED.
		 */
		IDLE, FAILED, FINISHED
	}

	private MultimediaMessagePdu	mMms;
	private String					mSubject;
	private ParserStatus			mParserStatus;
	/**
	 * Holds MmsPartVCard, MmsPartText, MmsPartImageOrVideo or MmsPartGenericFile objects in the
	 * order addPart receives them, which is why the element type is Object; its current size also
	 * numbers each stored file name.
	 */
	private List<Object>			mParts;
	/**
	 * Leading component of every stored file name, tying the files to this transfer.
	 */
	private int						mFileTransferId;
	/**
	 * Selects the received-files directory when true and the temporary-files directory when false.
	 */
	private boolean					mIsIncoming;

	/**
	 * Constructor
	 * 
	 * @param mms
	 * @param filetrasnferId
	 *            associated with MMS
	 */
	public MmsPartParser(MultimediaMessagePdu mms, int filetrasnferId, boolean isIncoming) {
		super();
		mMms = mms;
		mFileTransferId = filetrasnferId;
		mIsIncoming = isIncoming;
		mParserStatus = ParserStatus.IDLE;
		mParts = new ArrayList<Object>();
		parseMms();
	}

	/**
	 * Parse MMS
	 */
	private void parseMms() {
		// get subject
		EncodedStringValue subject = mMms.getSubject();
		// The subject stays null when the PDU has none, and it is read even when storage turns out
		// to be unavailable.
		if (subject != null) {
			mSubject = subject.getString();
		}

		// check storage available
		if (StorageManager.getInstance().isAvailable()) {
			// Reached only with storage available; the else branch sets FAILED without collecting
			// any part.
			PduBody mmsBody = mMms.getBody();

			// Check smil
			String smilCid = "";
			// Only the first part typed application/smil is used, and its content id is the key
			// for reading the SMIL text; a part with no content id leaves smilCid null, which the
			// check below treats as no SMIL.
			for (int i = 0; i < mmsBody.getPartsNum(); i++) {
				PduPart part = mmsBody.getPart(i);
				String contentType = toString(part.getContentType());
				if ("application/smil".equals(contentType)) {
					smilCid = toString(part.getContentId());
					break;
				}
			}

			List<String> contentSrcs = new ArrayList<String>();
			boolean hasSmil = false;
			if (smilCid != null && smilCid.length() > 0) {
				hasSmil = true;
				// The SMIL bytes are decoded with the platform default charset before XML parsing.
				String smilXml = toString(mmsBody.getPartByContentId(smilCid).getData());
				try {
					Document doc = loadXMLFromString(smilXml);
					doc.getDocumentElement().normalize();
					// Every element child of each par element contributes its src attribute in
					// document order, so the parts follow the sequence the SMIL lists.
					NodeList nl = doc.getElementsByTagName("par");
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						node.getNodeName();
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							NodeList parChilds = node.getChildNodes();
							for (int j = 0; j < parChilds.getLength(); j++) {
								Node nNode = parChilds.item(j);
								if (nNode.getNodeType() == Node.ELEMENT_NODE) {
									Element eElement = (Element) nNode;
									String src = eElement.getAttribute("src");
									if (src != null) {
										contentSrcs.add(src);
									}
								}
							}

						}

					}
				} catch (Exception e) {
					// Any parse failure drops the SMIL route, and parts are then taken in body
					// order.
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MmsPartParser", "Error parsing MMS file");
					hasSmil = false;
				}

			}

			// Fall back to all parts when the SMIL gives no usable content
			if (contentSrcs.size() == 0) {
				hasSmil = false;
			}
			// A body of at most two parts, such as one SMIL part and one image, is read in body
			// order even when the SMIL listed sources.
			if (hasSmil && mmsBody.getPartsNum() <= 2) {
				hasSmil = false;
			}

			if (hasSmil) {
				// Get content
				PduPart part;
				// Each source is resolved separately: a source matching no part is skipped, and a
				// part named by two sources is added twice, with two file names.
				for (String src : contentSrcs) {
					part = retrieveContent(src, mmsBody);

					if (part != null) {
						addPart(part);
					}
				}
			} else {
				// Get parts
				for (int i = 0; i < mmsBody.getPartsNum(); i++) {
					PduPart part = mmsBody.getPart(i);
					String contentType = toString(part.getContentType());
					// The SMIL part itself is not added to the list.
					if (!"application/smil".equals(contentType)) {
						addPart(part);
					}
				}
			}

			// FINISHED means the walk completed; parts whose file could not be written may still
			// be absent from the list.
			mParserStatus = ParserStatus.FINISHED;
		} else {
			mParserStatus = ParserStatus.FAILED;
		}
	}

	/**
	 * Resolves a SMIL src and stops at the first hit. For "cid:img1" it first tries content id
	 * "<img1>", then the raw src as content location, as name and as content id. A miss logs every
	 * part's headers at debug level and returns null, which addPart skips.
	 */
	private PduPart retrieveContent(String src, PduBody mmsBody) {
		PduPart part = null;

		// Strip the "cid:" prefix and look the part up by its bracketed content id
		if (src.startsWith("cid:")) {
			String newSrc = "<" + src.substring(4) + ">";
			part = mmsBody.getPartByContentId(newSrc);
		}

		if (part == null) {
			part = mmsBody.getPartByContentLocation(src);
		}
		if (part == null) {
			part = mmsBody.getPartByName(src);
		}
		if (part == null) {
			part = mmsBody.getPartByContentId(src);
		}

		// We couldn't find the part by content ID, content location or name
		if (part == null) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MmsPartParser", "Could not obtain MMS part with src:" + src);

			for (int i = 0; i < mmsBody.getPartsNum(); i++) {
				PduPart tempPart = mmsBody.getPart(i);
                String cd = toString(tempPart.getContentDisposition());
				String cId = toString(tempPart.getContentId());
				String cl = toString(tempPart.getContentLocation());
				String fn = toString(tempPart.getFilename());
				String name = toString(tempPart.getName());

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MmsPartParser", "MMS part[" + i + "] disposition:" + cd + " cId:" + cId + " cl:" + cl + " fn:" + fn + " name:" + name);
			}
		}

		return part;
	}

	/**
	 * Convert byte array to String
	 * 
	 * @param value
	 * @return String
	 */
	private String toString(byte[] value) {
		// Null input gives null rather than an empty string, so a missing header stays distinct
		// from an empty one; bytes are decoded with the platform default charset.
		String str = null;
		if (value != null) {
			str = new String(value);
		}
		return str;
	}

	/**
	 * Get the last path component of a part name
	 * 
	 * @param name
	 * @return file name without any directory part
	 */
	private static String fileNameOf(String name) {
		if (name == null) {
			return null;
		}
		// For "dir/pic.jpg" this returns "pic.jpg", keeping any directory portion of the part name
		// out of the stored path.
		return new File(name).getName();
	}

	private Document loadXMLFromString(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Set on the factory before newDocumentBuilder so the builder made from it inherits
			// them. A parser that lacks a feature throws ParserConfigurationException, which is
			// ignored, and parsing goes on.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(xml));
		return builder.parse(is);
	}

	/**
	 * Add new part to list
	 * 
	 * @param part
	 */
	private void addPart(PduPart part) {
		// Null arrives, for example, from a SMIL source that retrieveContent could not resolve.
		if (part == null) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MmsPartParser", "Ignoring null MMS part");
			return;
		}

		String contentType = toString(part.getContentType());
		String filePath;
		if (mIsIncoming) {
			filePath = StorageManager.getInstance().getReceivedFilesPath();
		} else {
			filePath = StorageManager.getInstance().getTemporaryFilesPath();
		}

		// Adds the separator only when the directory path lacks one.
		if (!filePath.endsWith("/")) {
			filePath += "/";
		}

		// For example, transfer id 7, list position 0 and name "pic.jpg" give ".../7_0_pic.jpg".
		// A null name gives "7_0_null". The list position keeps same-named parts apart.
		filePath += mFileTransferId + "_" + mParts.size() + "_" + fileNameOf(toString(part.getName()));

		// Tested before the text branch, so a vCard type is stored as a file even where the text
		// test would also accept it; the part is listed only when the file exists after writing.
		if (contentType.toLowerCase().endsWith("vcard")) {
			File file = Utils.storeFile(filePath, part.getData());
			if (file != null && file.exists()) {
				mParts.add(new MmsPartVCard(filePath));
			}
		} else if (ContentType.isTextType(contentType)
				&& toString(part.getData()).length() < ConfigurationCache.INSTANCE.getGroupChatMessageMaxSize()) {
			// Short text stays in memory and writes no file. Text at or above the group chat
			// message limit falls through, and since it is neither image nor video it is stored as
			// a generic file. With a limit of 1000, a 999-character text stays inline and a
			// 1000-character one becomes a file.
			mParts.add(new MmsPartText(toString(part.getData())));
        } else if (ContentType.isImageType(contentType)) {
            File file = Utils.storeFile(filePath, part.getData());
            if (file != null && file.exists()) {
                // The image and video branches behave the same, wrapping the stored path with the
                // raw bytes and the content type.
                mParts.add(new MmsPartImageOrVideo(filePath, part.getData(), contentType));
            }
		} else if (ContentType.isVideoType(contentType)) {
			File file = Utils.storeFile(filePath, part.getData());
			if (file != null && file.exists()) {
				mParts.add(new MmsPartImageOrVideo(filePath, part.getData(), contentType));
			}
		} else {
			// generic file
            Utils.storeFile(filePath, part.getData());
			// Unlike the other branches, the generic file is listed whether or not the write
			// succeeded.
			mParts.add(new MmsPartGenericFile(filePath, part.getData(), contentType));
		}
	}

	/**
	 * Get parser status
	 * 
	 * @return parser status
	 */
	public ParserStatus getStatus() {
		return mParserStatus;
	}

	/**
	 * Get subject of the message
	 * 
	 * @return String
	 */
	public String getSubject() {
		return mSubject;
	}

	/**
	 * Get MMS parts
	 * 
	 * @return list
	 */
	public List<Object> getParts() {
		// Returns the live list, not a copy, so callers' changes show up in this parser.
		return mParts;
	}
}
