/*
 * Models a media contribution as a document map inherited from ContributionBase, plus two lists
 * kept outside that map. The create factories fill event id, capture type, source, text, creation
 * date, doc type and creator data, and put the given files or streams into mediaInputs. The
 * attachments list holds stored attachments; getType, getAttachmentLength,
 * readAttachmentToOutputStream and getContentType read it by index. Capture type is kept in the
 * map as an enum but may come back as a string, which getCaptureType converts and writes back.
 * Nested types describe one input, a width/height map, and the capture and media kinds.
 */
package com.alnomex.evgenie.model;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.alnomex.evgenie.sync.ServerTimeFacade;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvgenieMedia extends ContributionBase {


	/**
	 * Written as docType by every create factory.
	 */
	public static final String DOC_TYPE = "Media";
	private static final Logger logger = LoggerFactory.getLogger(EvgenieMedia.class);

	/**
	 * Set only by the create factories; the map constructors leave it null, and it is never put
	 * into the document map.
	 */
	List<EvgenieMediaInput> mediaInputs;
	/**
	 * Set by the two-argument constructor or setAttachment; the index readers treat null as "no
	 * attachments".
	 */
	private List<Attachment> attachments;

	public static final String KEY_MEDIA_TYPE = "mediaType";

	/**
	 * Used only by the create factories, which set every value themselves.
	 */
	private EvgenieMedia() {
	}

	public EvgenieMedia(Map<String, Object> map) {
		super(map);
	}

	public EvgenieMedia(Map<String, Object> map, List<Attachment> attachments) {
		super(map);
		this.attachments = attachments;
	}

	public static EvgenieMedia create(String eventId, EnumMediaCaptureType captureType, EnumMediaType type,
			String source, String textContent, String filePath) {
		// The cast picks the String overload, because a bare null would match both the String and
		// the InputStream seven-argument overloads.
		return create(eventId, captureType, type, source, textContent, filePath, (String) null);
	}

	public static EvgenieMedia create(String eventId, EnumMediaCaptureType captureType, EnumMediaType type,
			String source, String textContent, String filePath, String mimeType) {
		EvgenieMedia media = new EvgenieMedia();
		media.setEventId(eventId);
		media.setCaptureType(captureType);
		List<EvgenieMediaInput> inputs = new ArrayList<EvgenieMediaInput>();
		EvgenieMediaInput input = new EvgenieMediaInput(filePath, type, mimeType);
		inputs.add(input);
		media.setMediaInputs(inputs);
		media.setSource(source);
		media.setTextContent(textContent);
		// Uses ServerTimeFacade's estimate of server time rather than the local clock.
		media.setCreationDate(new Date(ServerTimeFacade.estimateServerTime()));
		media.setDocType(DOC_TYPE);
		media.setCreatorData();

		return media;
	}

	public static EvgenieMedia create(String eventId, EnumMediaCaptureType captureType, EnumMediaType type,
			String source, String textContent, String fileName, InputStream attachmentInputStream) {
		return create(eventId, captureType, type, source, textContent, fileName, attachmentInputStream, null);
	}

	public static EvgenieMedia create(String eventId, EnumMediaCaptureType captureType, EnumMediaType type,
			String source, String textContent, String fileName, InputStream attachmentInputStream, String mimeType) {
		EvgenieMedia media = new EvgenieMedia();
		media.setEventId(eventId);
		media.setCaptureType(captureType);
		List<EvgenieMediaInput> inputs = new ArrayList<EvgenieMediaInput>();
		// A stream-based input has no filePath, so its getFileName returns exactly fileName.
		EvgenieMediaInput input = new EvgenieMediaInput(fileName, attachmentInputStream, type, mimeType);
		inputs.add(input);
		media.setMediaInputs(inputs);
		media.setSource(source);
		media.setTextContent(textContent);
		media.setCreationDate(new Date(ServerTimeFacade.estimateServerTime()));
		media.setDocType(DOC_TYPE);
		media.setCreatorData();

		return media;
	}

	/** add multiple attachment */
	public static EvgenieMedia create(String eventId, EnumMediaCaptureType captureType, String source,
			String textContent, List<EvgenieMediaInput> inputs) {
		EvgenieMedia media = new EvgenieMedia();
		media.setEventId(eventId);
		media.setCaptureType(captureType);
		// The caller's list is stored as given, not copied.
		media.setMediaInputs(inputs);
		media.setSource(source);
		media.setTextContent(textContent);
		media.setCreationDate(new Date(ServerTimeFacade.estimateServerTime()));
		media.setDocType(DOC_TYPE);
		media.setCreatorData();

		return media;
	}

	/**
	 * Maps the content type of the attachment at index through GeneralUtils.toMediaType. Returns
	 * null when there are no attachments, when index is not below the list size, or when the
	 * content type is null.
	 */
	public EnumMediaType getType(int index) {
		EnumMediaType result = null;
		if (attachments == null) {
			result = null;
		} else if (attachments.size() > index) {
			String mimeType = attachments.get(index).getContentType();
			if (mimeType != null) {
				result = GeneralUtils.toMediaType(mimeType);
			}
		}
		return result;
	}

	/**
	 * A stored enum is returned directly. A string is parsed with valueOf and written back, so
	 * later calls take the enum path: "CAMERA" becomes CAMERA. A missing value, any other type, or
	 * an unknown name yields OTHER; valueOf's exception is caught and logged.
	 */
	public EnumMediaCaptureType getCaptureType() {
		EnumMediaCaptureType result;
		try {
			Object type = get("captureType");
			if (type != null) {
				if (type instanceof EnumMediaCaptureType) {
					result = (EnumMediaCaptureType) type;
				} else if (type instanceof String) {
					EnumMediaCaptureType typedValue = EnumMediaCaptureType.valueOf((String) type);
					put("captureType", typedValue);
					result = typedValue;
				} else {
					result = EnumMediaCaptureType.OTHER;
				}
			} else {
				result = EnumMediaCaptureType.OTHER;
			}
		} catch (Exception e) {
			result = EnumMediaCaptureType.OTHER;
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	public void setCaptureType(EnumMediaCaptureType type) {
		put("captureType", type);
	}

	public String getTextContent() {
		return (String) get("textContent");
	}

	public void setTextContent(String textContent) {
		put("textContent", textContent);
	}

	public String getSource() {
		return (String) get("source");
	}

	public void setSource(String source) {
		put("source", source);
	}

	public Date getCreationDate() {
		return getDateValue("creationDate");
	}

	public void setCreationDate(Date creationDate) {
		put("creationDate", creationDate);
	}

	/**
	 * Null for instances built from a map.
	 */
	public List<EvgenieMediaInput> getMediaInputs() {
		return mediaInputs;
	}

	private void setMediaInputs(List<EvgenieMediaInput> mediaInputs) {
		this.mediaInputs = mediaInputs;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachment(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	/**
	 * The suffix match is case-sensitive, so "photo.JPG" gives OTHER and "clip.3gp" gives VIDEO.
	 * URL and the MS_* types are never returned. A null filename throws NullPointerException.
	 */
	public static EnumMediaType guessTypeFromFileName(String filename) {
		EnumMediaType result = EnumMediaType.OTHER;

		if (filename.endsWith(".txt")) {
			result = EnumMediaType.TEXT;
		} else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
			result = EnumMediaType.IMAGE;
		} else if (filename.endsWith(".png")) {
			result = EnumMediaType.IMAGE;
		} else if (filename.endsWith(".gif")) {
			result = EnumMediaType.IMAGE;
		} else if (filename.endsWith(".mp3")) {
			result = EnumMediaType.AUDIO;
		} else if (filename.endsWith(".vcf")) {
			result = EnumMediaType.VCARD;
		} else if (filename.endsWith(".pdf")) {
			result = EnumMediaType.PDF;
		} else if (filename.endsWith(".rtf") || filename.endsWith(".rt") || filename.endsWith(".rtx")) {
			result = EnumMediaType.RICH_TEXT;
		} else if (filename.endsWith(".mp4")) {
			result = EnumMediaType.VIDEO;
		} else if (filename.endsWith(".3gp")) {
			result = EnumMediaType.VIDEO;
		} else if (filename.endsWith(".3g2")) {
			result = EnumMediaType.VIDEO;
		}
		return result;
	}


	/**
	 * Returns -1 if the list is null, the index is out of range or the entry is null.
	 */
	public long getAttachmentLength(int index) {
		long result = -1;
		if (attachments != null && attachments.size() > index) {
			Attachment attachment = attachments.get(index);
			if (attachment != null) {
				result = attachment.getLength();
			}
		}
		return result;
	}

	public long readAttachmentToOutputStream(int index, OutputStream os) {
		// Long.MAX_VALUE means no practical cap.
		return readAttachmentToOutputStream(index, os, Long.MAX_VALUE);
	}

	/**
	 * Copies at most maxSize bytes in 1024-byte chunks and returns the count. An empty attachment
	 * gives 0. The result is -1 with no attachment at index, or if getContent or a read/write
	 * fails. The caller owns os; it is not closed here.
	 */
	public long readAttachmentToOutputStream(int index, OutputStream os, long maxSize) {
		long result = -1;
		if (attachments != null && attachments.size() > index) {
			Attachment attachment = attachments.get(index);
			if (attachment != null) {
				InputStream in;
				try {
					in = attachments.get(index).getContent();

					// Set only after getContent succeeded, so a CouchbaseLiteException leaves the
					// result at -1.
					result = 0;
					byte[] buffer = new byte[1024];
					try {
						while (true) {
							int count = in.read(buffer);
							if (count == -1) {
								break;
							}
							// Example: maxSize 1500. The first chunk writes 1024; the next read of
							// 1024 would make 2048, so only 476 is written, for a total of 1500,
							// and the loop stops.
							if ((result + count) > maxSize) {
								// The int cast cannot overflow, since maxSize - result < count <=
								// 1024.
								int leftCount = (int) (maxSize - result);
								if (leftCount > 0) {
									os.write(buffer, 0, leftCount);
									result += leftCount;
								}
								break;
							}

							os.write(buffer, 0, count);
							result += count;
						}
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
						// Reports -1 even if some bytes were already written to os.
						result = -1;
					} finally {
						try {
							// The input stream is closed after success and after failure alike.
							in.close();
						} catch (IOException e) {
							logger.error(e.getMessage(), e);
						}
					}
				} catch (CouchbaseLiteException e) {
					logger.error(e.getMessage(), e);
				}

			}
		}
		return result;
	}

	/**
	 * A map holding "width" and "height" integers. As a non-static inner class it needs an
	 * enclosing EvgenieMedia instance. The map constructor copies entries as given.
	 */
	public class MediaSize extends HashMap<String, Integer> {

		public MediaSize(int width, int height) {
			setWidth(width);
			setHeight(height);
		}

		@SuppressWarnings("rawtypes")
		public MediaSize(Map map) {
			putAll(map);
		}

		/**
		 * Returns 0 if the value is missing; a non-Integer value (for example a Long) fails the
		 * cast, is logged, and also gives 0.
		 */
		public int getWidth() {
			Object width = get("width");
			if (width == null) {
				return 0;
			}
			try {
				return (Integer) width;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return 0;
			}
		}

		public void setWidth(int width) {
			put("width", width);
		}

		public int getHeight() {
			Object height = get("height");
			if (height == null) {
				return 0;
			}
			try {
				return (Integer) height;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return 0;
			}
		}

		public void setHeight(int height) {
			put("height", height);
		}
	}

	/**
	 * Describes one file to attach, given either as a path or as a name plus a stream, with an
	 * optional MIME type.
	 */
	public static class EvgenieMediaInput {
		private String mimeType;
		private String filePath;
		private EnumMediaType mediaType;

		private InputStream inputStream;
		private String fileName;

		public EvgenieMediaInput(String filePath, EnumMediaType mediaType) {
			this.filePath = filePath;
			this.mediaType = mediaType;
		}

		/**
		 * @param filePath
		 * @param mediaType
		 * @param mimeType
		 *            could be `image/*`, then it's ignored
		 */
		public EvgenieMediaInput(String filePath, EnumMediaType mediaType, String mimeType) {
			this.filePath = filePath;
			this.mediaType = mediaType;
			if (mimeType == null || !mimeType.endsWith("*")) {
				this.mimeType = mimeType;
			}
		}

		/**
		 * @param fileName
		 * @param inputStream
		 * @param mediaType
		 * @param mimeType
		 *            could be `image/*`, then it's ignored
		 */
		public EvgenieMediaInput(String fileName, InputStream inputStream, EnumMediaType mediaType, String mimeType) {
			this.fileName = fileName;
			this.inputStream = inputStream;
			this.mediaType = mediaType;
			if (mimeType == null || !mimeType.endsWith("*")) {
				this.mimeType = mimeType;
			}
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public String getFileName() {
			// An explicit name wins; otherwise the last path segment is used, so "/a/b/photo.jpg"
			// gives "photo.jpg".
			return fileName == null ? new File(filePath).getName() : fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public void setInputStream(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		public EnumMediaType getMediaType() {
			return mediaType;
		}

		public void setMediaType(EnumMediaType mediaType) {
			this.mediaType = mediaType;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

	}

	/**
	 * getCaptureType parses stored names with valueOf, so renaming a constant turns stored values
	 * with the old name into OTHER.
	 */
	public enum EnumMediaCaptureType {
		BROWSE_SESSION, BC_CAPTURE, DOC_CAPTURE, QR_CODE_CAPTURE, CAMERA, AUDIO_RECORDER, EXTERN, OTHER
	}

	public enum EnumMediaType {
		IMAGE, VIDEO, AUDIO, TEXT, RICH_TEXT, VCARD, PDF, URL, MS_WORD, MS_EXCEL, MS_POWER_POINT, OTHER;
	}

	/**
	 * Unlike getType, this has no guard, so a null list or an out-of-range index throws.
	 */
	public String getContentType(int index) {
		return attachments.get(index).getContentType();
	}

}
