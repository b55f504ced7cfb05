package com.dortatra.wcl;

import android.util.Pair;

import com.dortatra.wcl.jni.Native;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.Date;
import java.util.Map;

/**
 * Java handle for a native file transfer record; all of its data is read through the native
 * methods below.
 */
public class FileTransferInfo extends Native
{
	public FileTransferInfo()
	{
	}
	
	/**
	 * Wraps an existing native object given by its pointer instead of creating a new one; the
	 * pointer goes to Native unchanged.
	 */
	protected FileTransferInfo(long pointer)
	{
		super(pointer);
	}

	/**
	 * Overrides of Native's hooks: jniCtor returns a pointer value and jniDtor receives one.
	 */
	@Override
	protected native long jniCtor();

	@Override
	protected native void jniDtor(long pointer);

	/**
	 * The type of the file transfer implementation
	 */
	public enum Tech
	{
		FT_TECH_NONE,
		FT_TECH_MSRP,
		FT_TECH_HTTP,
		FT_TECH_XMS,
		FT_TECH_PLUGIN,
		FT_TECH_FToCHAT;
		
		/**
		 * The codes are fixed by this switch, not by ordinal(), so reordering the constants keeps
		 * the mapping. A new constant needs its own case, or it is never returned. Unknown codes
		 * are logged and return null, so callers must expect a null Tech.
		 */
		private static Tech fromInt(int i)
		{
			switch(i)
			{
				case 0:
					return FT_TECH_NONE;
				case 1:
					return FT_TECH_MSRP;
				case 2: 
					return FT_TECH_HTTP;
				case 3:
					return FT_TECH_XMS;
				case 4:
					return FT_TECH_PLUGIN;
				case 5:
					return FT_TECH_FToCHAT;
				default:
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FileTransferInfo", "unknown Tech: " + i);
					return null;
			}
		}
	};
	
	/**
	 * Defines the type for global identifier of a file transfer object
	 */
	public native int getId();
	
	/**
	 * Defines the flag for incoming file transfer object
	 */
	public native boolean isIncoming();
	
	/**
	 * The state of the participants of the file transfer
	 * map of partcipant URI to a tuple with state and state change timestamp
	 */
	 
	public native Map<URI, Pair<State, Date>> getParticipantStates();
	
	/**
	 * File transfer type
	 *
	 */
	public enum ServiceType
	{
		FT_SERVICETYPE_FILE_TRANSFER,
		FT_SERVICETYPE_IMAGE_SHARE,
		FT_SERVICETYPE_GEOLOCATION;
		
		/**
		 * Same rule as Tech: 0 is file transfer, 1 image share and 2 geolocation. Any other code
		 * is logged as an error and returns null.
		 */
		private static ServiceType fromInt(int i)
		{
			switch(i)
			{
				case 0:
					return FT_SERVICETYPE_FILE_TRANSFER;
				case 1:
					return FT_SERVICETYPE_IMAGE_SHARE;
				case 2:
					return FT_SERVICETYPE_GEOLOCATION;
				default:
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FileTransferInfo", "unknown ServiceType: " + i);
					return null;
			}
		}
	};
	/**
	 * Some special flags for the upload
	 */
	public class SpecialFlags
	{
		/**
		 * A bit in the mask returned by getSpecialFlags(). Other bits may be set alongside it, so
		 * test it with (getSpecialFlags() & FTINFO_SPECIAL_STFW) != 0 rather than with equality.
		 */
		public static final int FTINFO_SPECIAL_STFW = 2;
	}

	/**
	 * Get the special flags
	 * @return mask of special flags
	 */
	public native int getSpecialFlags();
	
	/**
	 * Get the service type
	 * @return the file transfer service type
	 */
	public native ServiceType getServiceType();
	
	/**
	 * Get the file type
	 * @return the file mime type
	 */
	public native MediaType getFileType();

	/**
	 * @return the file transfer technology implementation
	 */
	public native Tech getTech();

	/**
	 * Get the progress indication steps
	 * @return number of steps in the current progress sequence
	 */
	public native long getProgressTotalSteps();

	/**
	 * Get the progress indication completed steps
	 * @return number of complete steps in current progress sequence
	 */
	public native long getProgressFinishedSteps();
	
	/**
	 * Get the network identifier
	 * @return the identifier of the network the file transfer is/was on
	 */
	public native String getNetworkId();
	
	/**
	 * State of the file transfer
	 *
	 */
	public enum State
	{
		FT_STATE_IDLE,
		FT_STATE_PENDING_ACCEPT,
		FT_STATE_PENDING_RESUME,
		FT_STATE_TRANSFER_QUEUE,
		FT_STATE_CONNECTING,
		FT_STATE_TRANSFERRING,
		FT_STATE_TRANSFERRED,
		FT_STATE_EXPIRED,
		FT_STATE_CANCELLED_LOCALLY,
		FT_STATE_CANCELLED_REMOTELY,
		FT_STATE_FAILED,
		FT_STATE_DELIVERED,
		FT_STATE_DISPLAYED;
	
		/**
		 * Codes 0 to 12 follow declaration order, from FT_STATE_IDLE to FT_STATE_DISPLAYED.
		 * Out-of-range codes are logged and give null. Inserting a constant without renumbering
		 * the cases leaves that constant unreachable.
		 */
		private static State fromInt(int i)
		{
			switch (i)
			{
				case 0:
					return FT_STATE_IDLE;
				case 1:
					return FT_STATE_PENDING_ACCEPT;
				case 2:
					return FT_STATE_PENDING_RESUME;
				case 3:
					return FT_STATE_TRANSFER_QUEUE;
				case 4:
					return FT_STATE_CONNECTING;
				case 5:
					return FT_STATE_TRANSFERRING;
				case 6:
					return FT_STATE_TRANSFERRED;
				case 7:
					return FT_STATE_EXPIRED;
				case 8:
					return FT_STATE_CANCELLED_LOCALLY;
				case 9: 
					return FT_STATE_CANCELLED_REMOTELY;
				case 10:
					return FT_STATE_FAILED;
				case 11:
					return FT_STATE_DELIVERED;
				case 12:
					return FT_STATE_DISPLAYED;
				default:
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FileTransferInfo", "unknown State: " + i);
					return null;
			}
		}
	}
	
	/**
	 * Get state of file transfer operation
	 * @return state of file transfer operation
	 */
	public native State getState();

	/**
	 * Reason for state IDLE
	 * 
	 */
	public enum IDLEStateReason 
	{ 
		REASON_NONE,	
		REASON_RESUME_FILETRANSFER;

		/**
		 * getStateReason() returns a raw int. These are the codes this mapping knows: 0 is
		 * REASON_NONE and 1 is REASON_RESUME_FILETRANSFER.
		 */
		private static IDLEStateReason fromInt(int i)
		{
			switch(i)
			{
				case 0:
					return REASON_NONE;
				case 1:
					return REASON_RESUME_FILETRANSFER;
				default:
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FileTransferInfo", "unknown IDLEStateReason: " + i);
					return null;
			}
		}
	};

	/**
	 * Get sub-reason of the state IDLE
	 * @return state sub-reason
	 */
	public native int getStateReason();

	/**
	 * Update the transferred size
	 */
	public native void setTransferredSize(long thumbnailTransferredSize);

	/**
	 * Update file filesize 
	 */
	public native void setFileSize(long _fileSize);


	/**
	 * Get the transferred size the state
	 * @return  absolute size of the portion of the file transferred
	 */
	public native long getTransferredSize();

	/**
	 * Get the FULL file size
	 * @return  absolute size of the full file transferred
	 */
	public native long getFileSize();
	
 	/**
 	 * File transfer handler data
 	 * @return handler data
 	 */
	public native String getHandlerData();

	/**
	 * History record order
	 * @return order key
	 */
	public native long getHistoryOrder();

	/**
	 * Get the sender's URI
	 * @return sender URI
	 */
	public native URI getFrom();

	/**
	 * Get the peer's URI
	 * @return peer URI
	 */
	public native URI getPeer();

	/**
	 * Get the file name
	 * @return short filename (not path)
	 */
	public native String getFileName();

	/**
	 * Get the file local path
	 * @return raw path of the file
	 */
	public native FileStorePath getFilePath();

	/**
	 * Get the meta data string
	 * @return the meta data
	 */
	public native String getMetaData();

	/**
	 * Get the Thumbnail path
	 * @return raw path of the thumbnail
	 */
	public native FileStorePath getThumbnailPath();

	/**
	 * Get the Thumbnail size
	 * @return size of the thumbnail
	 */
	public native long getThumbnailSize();

	/**
	 * Get the Thumbnail type
	 * @return type of the thumbnail
	 */
	public native MediaType getThumbnailType();

	/**
	 * Get the creation timestamp
	 * @return creation timestamp
	 */
	public native Date getTimestamp();

	/**
	 * Get state change timestamp
	 * @return state change timestamp
	 */
	public native Date getStateTimestamp();
	
	/**
	 * History creation timestamp
	 * @return history timestamp
	 */
	public native Date getHistoryTimestamp();

	/**
	 * Get mask of file transfer filters
	 * possible values are FILTER_NONE & FILTER_MP4TRANSCODING
	 */
	
	public native int getFilters();

	/** 
	 * Defines the mask bit for the file filters
	 */
	public class FiltersMask
	{
		/**
		 * FILTER_NONE is zero, so masking with it always gives zero. Check for no filters by
		 * comparing getFilters() to FILTER_NONE. For example, a mask of 1 has
		 * FILTER_MP4TRANSCODING set.
		 */
		public static final int FILTER_NONE = 0;
		public static final int FILTER_MP4TRANSCODING = 1;
	}

	/*
	 * Indicate the belonging of the FileTransferInfo to a bundle
	 * @return bundle id
	 */
	public native int getBundleId();

	/*
	 * get the file transfer position within the bundle
 	 */
	public native int getBundlePosition();

	/*
	 * @return true if the file transfer is marked as spam
 	 */
	public native boolean isSpam();

	/**
	 * Partial delivery state
	 *
	 */
	public enum PartialDeliverState
	{
		NONE,
		SOME,
		FULL;

		/**
		 * Unlike most mappings in this class, an unknown code returns null here without being
		 * logged.
		 */
		private static PartialDeliverState fromInt(int i)
		{
			switch(i)
			{
				case 0:
					return NONE;
				case 1:
					return SOME;
				case 2:
					return FULL;
				default:
					return null;
			}
			
		}		
	};

	/**
	 * Partial display state
	 *
	 */
	public enum PartialDisplayState
	{
		NONE,
		SOME,
		FULL;
		
		/**
		 * Like PartialDeliverState, an unknown code returns null silently, with no error log.
		 */
		private static PartialDisplayState fromInt(int i)
		{
			switch(i)
			{
				case 0:
					return NONE;
				case 1:
					return SOME;
				case 2:
					return FULL;
				default:
					return null;
			}
			
		}		
	};

	/*
	 * For multiple FileTransfer GROUP payload returns the partial delivery
	 */
	public native PartialDeliverState getDeliverPartialState();

	/*
	 * For multiple FileTransfer GROUP payload returns the partial display
	 */
	public native PartialDisplayState getDisplayPartialState();

	/*
	 * @return true if first display notification was received
	 */
	public native boolean isDisplayed();

	/**
	 * Timeout state of file transfer operation
	 *
	 */
	public enum TimeoutState
	{
		FT_TIMEOUT_STATE_NONE,
		FT_TIMEOUT_STATE_TIMEOUT,
		FT_TIMEOUT_STATE_IGNORE;
		
		/**
		 * 0 is none, 1 timeout and 2 ignore. Other codes are logged and return null.
		 */
		private static TimeoutState fromInt(int i)
		{
			switch (i)
			{
				case 0:
					return FT_TIMEOUT_STATE_NONE;
				case 1:
					return FT_TIMEOUT_STATE_TIMEOUT;
				case 2:
					return FT_TIMEOUT_STATE_IGNORE;
				default:
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "FileTransferInfo", "unknown timeout state: " + i);
					return null;
			}
		}
	}

	/*
	 * get the timeout state for the current transfer
 	 */
	public native TimeoutState getTimeoutState();
}
