package com.dortatra.wcl;

import android.util.Pair;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Engine stand-in: Location, a shared location (own position or a place) as the engine's
 * geolocation service keeps it. It is a file transfer record of the geolocation service type; the
 * stand-in holds its values in plain fields instead of a native record, so it overrides the
 * FileTransferInfo natives it answers.
 */
public class Location extends FileTransferInfo
{
	public enum LocationType
	{
		LOC_OWN_LOCATION,
		LOC_PLACE
	}

	private int mId;
	private boolean mIncoming;
	private boolean mDisplayed;
	private URI mFrom;
	private URI mPeer;
	private Tech mTech = Tech.FT_TECH_MSRP;
	private State mState = State.FT_STATE_IDLE;
	private String mNetworkId = "";
	private Date mTimestamp = new Date();
	private Date mStateTimestamp = new Date();
	private final Map<URI, Pair<State, Date>> mParticipantStates = new HashMap<URI, Pair<State, Date>>();
	private LocationType mLocationType = LocationType.LOC_OWN_LOCATION;
	private double mLatitude;
	private double mLongitude;
	private float mPrecision;
	private String mAddress;
	private String mUrl;
	private String mLocationLabel;

	public Location()
	{
	}

	@Override
	protected long jniCtor() { return 0; }

	@Override
	protected void jniDtor(long pointer) { }

	@Override
	public int getId() { return mId; }
	public void setId(int id) { mId = id; }

	@Override
	public boolean isIncoming() { return mIncoming; }
	public void setIncoming(boolean incoming) { mIncoming = incoming; }

	@Override
	public boolean isDisplayed() { return mDisplayed; }
	public void setDisplayed(boolean displayed) { mDisplayed = displayed; }

	@Override
	public URI getFrom() { return mFrom; }
	public void setFrom(URI from) { mFrom = from; }

	@Override
	public URI getPeer() { return mPeer; }
	public void setPeer(URI peer) { mPeer = peer; }

	@Override
	public Tech getTech() { return mTech; }
	public void setTech(Tech tech) { mTech = tech; }

	@Override
	public State getState() { return mState; }
	public void setState(State state) { mState = state; mStateTimestamp = new Date(); }

	@Override
	public String getNetworkId() { return mNetworkId; }
	public void setNetworkId(String networkId) { mNetworkId = networkId; }

	@Override
	public ServiceType getServiceType() { return ServiceType.FT_SERVICETYPE_GEOLOCATION; }

	@Override
	public Date getTimestamp() { return mTimestamp == null ? null : new Date(mTimestamp.getTime()); }
	public void setTimestamp(Date timestamp) { mTimestamp = timestamp; }

	@Override
	public Date getStateTimestamp() { return mStateTimestamp == null ? null : new Date(mStateTimestamp.getTime()); }

	@Override
	public Date getHistoryTimestamp() { return mTimestamp == null ? null : new Date(mTimestamp.getTime()); }

	@Override
	public long getHistoryOrder() { return mTimestamp.getTime(); }

	@Override
	public Map<URI, Pair<State, Date>> getParticipantStates() { return mParticipantStates; }

	@Override
	public FileStorePath getFilePath() { return null; }

	@Override
	public String getFileName() { return mLocationLabel; }

	@Override
	public long getFileSize() { return 0; }

	@Override
	public long getTransferredSize() { return 0; }

	@Override
	public long getProgressTotalSteps() { return 0; }

	@Override
	public long getProgressFinishedSteps() { return 0; }

	@Override
	public int getSpecialFlags() { return 0; }

	@Override
	public int getFilters() { return 0; }

	@Override
	public boolean isSpam() { return false; }

	@Override
	public TimeoutState getTimeoutState() { return TimeoutState.FT_TIMEOUT_STATE_NONE; }

	public LocationType getLocationType() { return mLocationType; }
	public void setLocationType(LocationType locationType) { mLocationType = locationType; }

	public double getLatitude() { return mLatitude; }
	public void setLatitude(double latitude) { mLatitude = latitude; }

	public double getLongitude() { return mLongitude; }
	public void setLongitude(double longitude) { mLongitude = longitude; }

	public float getPrecision() { return mPrecision; }
	public void setPrecision(float precision) { mPrecision = precision; }

	public String getAddress() { return mAddress; }
	public void setAddress(String address) { mAddress = address; }

	public String getUrl() { return mUrl; }
	public void setUrl(String url) { mUrl = url; }

	public String getLocationLabel() { return mLocationLabel; }
	public void setLocationLabel(String locationLabel) { mLocationLabel = locationLabel; }
}
