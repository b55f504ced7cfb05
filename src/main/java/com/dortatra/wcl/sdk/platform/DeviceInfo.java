/*
 * Supplies per-device camera capabilities and audio tuning values, parsed from bundled XML assets
 * and cached in static fields under the class lock. Camera data come from
 * comlib/cameras/<device>.xml, picking the setting for the running Android release or else the
 * "default" one. If that file is missing, malformed or yields no usable camera, each camera is
 * opened through the legacy Camera API instead. Audio quirks come from the comlib/audio.xml entry
 * whose device attribute matches getDeviceName(). invalidateCameraInfo drops the camera cache so
 * that the next call rebuilds it.
 */
package com.dortatra.wcl.sdk.platform;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("deprecation")
public class DeviceInfo
{

	private static final String TAG = "DeviceInfo";

	/**
	 * Null means not built yet; the camera cache is also reset to null when permission is missing
	 * or the API fallback hit a failure.
	 */
	private static List<CameraInfo> mCachedCameraInfo = null;
	private static DeviceInfo.AudioQuirks mCachedAudioQuirks = null;

	/**
	 * The zero and false defaults remain when the device has no entry or an attribute is omitted.
	 */
	public static class AudioQuirks
	{
		public int maxInnerPhoneLevel = 0;
		public int maxSpeakerPhoneLevel = 0;
		public int maxMicLevel = 0;
		public boolean speakerPhoneMode = false;
		public boolean useAudioTrack = false;
	}

	private DeviceInfo()
	{
	}

	/**
	 * Spaces become hyphens and everything is lower-cased; for example, manufacturer "Foo Bar" and
	 * model "X 1" give "foo-bar-x-1".
	 */
	private static final String getDeviceName()
	{
		return (Build.MANUFACTURER.replace(' ', '-').toLowerCase() + "-" + 
			Build.MODEL.replace(' ', '-').toLowerCase());
	}

	public static final synchronized void invalidateCameraInfo()
	{
		mCachedCameraInfo = null;
	}

	/**
	 * Returns null without camera permission, otherwise the cached list or a freshly built one,
	 * which can be empty if no camera could be read.
	 */
	public static final synchronized List<CameraInfo> getCameraInfo()
	{
		String device = getDeviceName();
		List<CameraInfo> cameras = null;
		ReportManagerAPI.debug(TAG, "getCameraInfo: device=" + device);
		// Permission is checked on every call, even when a cache exists, and revoking it clears
		// the cache.
		if (ContextCompat.checkSelfPermission(COMLib.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			mCachedCameraInfo = null;
			return cameras;
		}
		if (mCachedCameraInfo != null)
			cameras = mCachedCameraInfo;
		else
		{
			XmlPullParser parser = null;
			int event = -1;
			
			try
			{
				// A missing asset throws here; the catch below logs it and falls back to the
				// Camera API.
				InputStream is = (COMLib.getContext()).getAssets().open("comlib/cameras/" + device + ".xml");
			
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				parser = factory.newPullParser();
				parser.setInput(is, "UTF-8");
				event = parser.getEventType();
				
				List<CameraInfoSize> curSizes = null;
				List<Integer> curFrameRates = null;
				CameraInfoSize curSize = null;
				CameraInfo curCamInfo = null;
				Hashtable<String, List<CameraInfo>> cameraSettings = null;
				List<CameraInfo> currentCameraSetting = null;
				String name = null;
				String text = null;

				// text holds the most recent TEXT event; each END_TAG consumes it and then resets
				// it to null. Tags that appear out of the expected nesting dereference a null
				// holder, and the resulting exception also leads to the fallback.
				do
				{
					switch (event)
					{
						case XmlPullParser.START_DOCUMENT:
							break;

						case XmlPullParser.START_TAG:
							name = parser.getName();

							if (name.equalsIgnoreCase("camerasettings"))
							{
								cameraSettings = new Hashtable<String, List<CameraInfo>>();
							}
							else if (name.equalsIgnoreCase("camerasetting"))
							{
								// A camerasetting without a release attribute is stored under
								// "default"; a repeated key replaces the earlier list.
								String settingVersion = "default";
								for (int i = 0; i < parser.getAttributeCount(); ++i)
								{
									if (parser.getAttributeName(i).equalsIgnoreCase("release"))
									{
										settingVersion = parser.getAttributeValue(i);
										break;
									}
								}
								currentCameraSetting = new ArrayList<CameraInfo>();
								cameraSettings.put(settingVersion, currentCameraSetting);
								ReportManagerAPI.trace(TAG, 
									"getCameraInfo: camera setting version=\"" + settingVersion + "\"");
							}
							else if (name.equalsIgnoreCase("camera"))
							{
								curCamInfo = new CameraInfo();
								// Cameras described in XML always carry NV21 as their only format.
								curCamInfo.formats.add(ImageFormat.NV21);
							}
							else if (name.equalsIgnoreCase("sizes"))
							{
								curSizes = curCamInfo.sizes;
							}
							else if (name.equalsIgnoreCase("size"))
							{
								curSize = new CameraInfoSize();
							}
							else if (name.equalsIgnoreCase("framerate"))
							{
								curFrameRates = curCamInfo.frameRates;
							}
							break;

						case XmlPullParser.TEXT:
							text = parser.getText();
							break;

						case XmlPullParser.END_TAG:
							name = parser.getName();

							if (name.equalsIgnoreCase("camerasetting"))
							{
								if (currentCameraSetting.size() == 0)
									ReportManagerAPI.warn(TAG, "getCameraInfo: camera info list is empty");
								currentCameraSetting = null;
							}
							else if (name.equalsIgnoreCase("camera"))
							{
								// Cameras without a recognised facing value, any size or any frame
								// rate are left out of the setting.
								if (
									curCamInfo.facing == -1 ||
									curCamInfo.sizes.size() == 0 ||
									curCamInfo.frameRates.size() == 0)
								{
									ReportManagerAPI.warn(TAG, 
										"getCameraInfo: incomplete camera info " + curCamInfo);
								}
								else
									currentCameraSetting.add(curCamInfo);
								ReportManagerAPI.trace(TAG, 
									"getCameraInfo: add camera info " + curCamInfo);
								curCamInfo = null;
							}
							else if (name.equalsIgnoreCase("framerate"))
							{
								// A non-numeric value makes parseInt throw, which abandons the
								// whole XML and triggers the fallback.
								curFrameRates.add(Integer.parseInt(text));
							}
							else if (name.equalsIgnoreCase("sizes"))
							{
								if (curSizes.size() == 0)
									ReportManagerAPI.warn(TAG, "getCameraInfo: empty or invalid sizes tag");
								curSizes = null;
							}
							else if (name.equalsIgnoreCase("size"))
							{
								// A size with a missing or zero x or y is dropped.
								if (curSize.width == 0 || curSize.height == 0)
									ReportManagerAPI.warn(TAG, "getCameraInfo: empty or invalid size tag");
								else
									curSizes.add(curSize);
								curSize = null;
							}
							else if (name.equalsIgnoreCase("x"))
							{
								curSize.width = Integer.parseInt(text);
							}
							else if (name.equalsIgnoreCase("y"))
							{
								curSize.height = Integer.parseInt(text);
							}
							else if (name.equalsIgnoreCase("facing"))
							{
								// Any facing text other than front or back leaves facing at -1, so
								// the camera is later rejected.
								if (text.equalsIgnoreCase("front"))
									curCamInfo.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
								else if (text.equalsIgnoreCase("back"))
									curCamInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
							}
							else if (name.equalsIgnoreCase("rotation"))
							{
								curCamInfo.rotation = Integer.parseInt(text);
							}
							else if (name.equalsIgnoreCase("horizontal-flip"))
							{
								curCamInfo.horizontalFlip = Boolean.parseBoolean(text);
							}
							else if (name.equalsIgnoreCase("positive-rotation"))
							{
								curCamInfo.positiveRotation = Boolean.parseBoolean(text);
							}
							text = null;
							break;
					}
					event = parser.next();
				} while (event != XmlPullParser.END_DOCUMENT);

				is.close();

				// Example: with settings "9" and "default", release "9" picks "9" and release "10"
				// picks "default".
				mCachedCameraInfo = (cameraSettings.containsKey(Build.VERSION.RELEASE)) ? 
					cameraSettings.get(Build.VERSION.RELEASE) : cameraSettings.get("default");
				if (mCachedCameraInfo == null || mCachedCameraInfo.size() == 0)
				{
					ReportManagerAPI.error(TAG, "getCameraInfo: failed to get a proper camera setting from the XML");
					mCachedCameraInfo = null;
				}
				else
				{
					return mCachedCameraInfo;
				}
			}
			catch (Exception e)
			{
				ReportManagerAPI.warn(TAG, "getCameraInfo: parse xml " + e);
			}

			// Fallback: build the list from the Camera API, one entry per camera ID.
			mCachedCameraInfo = new ArrayList<CameraInfo>();
			int nrCameras = Camera.getNumberOfCameras();
			boolean haveIncompleteCameraInfo = false;
			
			for (int cameraID = 0; cameraID < nrCameras; cameraID++)
			{
				CameraInfo camInfo = new CameraInfo();
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraID, cameraInfo);
				camInfo.facing = cameraInfo.facing;
				camInfo.rotation = cameraInfo.orientation;
		
				// Front cameras get a horizontal flip; back cameras get positiveRotation false.
				// Each keeps the other default from the CameraInfo constructor.
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					camInfo.horizontalFlip = true;
				else
					camInfo.positiveRotation = false;
					
				Camera camera = null;
		
				try
				{
					camera = Camera.open(cameraID);
					Camera.Parameters parameters = camera.getParameters();
					// Some devices report no video sizes, so preview sizes are used instead.
					List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
					if (videoSizes == null)
						videoSizes = parameters.getSupportedPreviewSizes();
					for (Camera.Size size : videoSizes)
						camInfo.sizes.add(new CameraInfoSize(size));
					// These lists replace the empty defaults from the CameraInfo constructor.
					camInfo.frameRates = parameters.getSupportedPreviewFrameRates();
					camInfo.formats = parameters.getSupportedPreviewFormats();
					mCachedCameraInfo.add(camInfo);
				}
				catch (Exception e)
				{
					ReportManagerAPI.warn(TAG, 
						"getCameraInfo(" + cameraID + "): failed to get complete camera info", e);
					// A camera that fails to open or report parameters is omitted from the list.
					haveIncompleteCameraInfo = true;
				}
				finally
				{
					// Released in every case so the camera is not left held by this process.
					if (camera != null)
					{	
						camera.release();
					}
				}
		
				ReportManagerAPI.trace(TAG, 
					"getCameraInfo(" + cameraID + "): facing=" + camInfo.facing +
					" flip=" + camInfo.horizontalFlip + 
					" positive-rot=" + camInfo.positiveRotation +
					" frameRates=" + camInfo.frameRates +
					" sizes=" + camInfo.sizes +
					" formats=" + camInfo.formats);
			}
			// A partial result is still returned but not cached, so the next call probes the
			// cameras again.
			if (haveIncompleteCameraInfo)
			{
				ReportManagerAPI.warn(TAG, "getCameraInfo: camera info will not be cached");
				cameras = mCachedCameraInfo;
				mCachedCameraInfo = null;
			}
			else
				cameras = mCachedCameraInfo;
		}
		return cameras;
	}

	/**
	 * Returns the cached quirks or parses comlib/audio.xml; on no match or an error it returns
	 * uncached defaults, so the file is parsed again on the next call.
	 */
	public static final synchronized DeviceInfo.AudioQuirks getAudioQuirks()
	{
		String device = getDeviceName();
		DeviceInfo.AudioQuirks quirks = null;
		if (mCachedAudioQuirks != null)
			quirks = mCachedAudioQuirks;
		else
		{
			ReportManagerAPI.debug(TAG, "getAudioQuirks: device=" + device);
			quirks = new DeviceInfo.AudioQuirks();
			try
			{
				InputStream is = (COMLib.getContext()).getAssets().open("comlib/audio.xml");
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(is, "UTF-8");
				int event = parser.getEventType();
				String key = null, innerPhoneMaxLevel = null, speakerPhoneMaxLevel = null, micMaxLevel = null, speakerPhoneMode = null, useAudioTrack = null;
				do
				{
					switch (event)
					{
						case XmlPullParser.START_TAG:
							if ("entry".equals(parser.getName()))
							{
								// Attributes of the latest entry are kept until an END_TAG is
								// reached; the first end tag after a matching entry applies them.
								key = parser.getAttributeValue(null, "device");
								innerPhoneMaxLevel = parser.getAttributeValue(null, "inner-phone-max-level");
								speakerPhoneMaxLevel = parser.getAttributeValue(null, "speaker-phone-max-level");
								micMaxLevel = parser.getAttributeValue(null, "mic-max-level");
								speakerPhoneMode = parser.getAttributeValue(null, "speaker-phone-mode");
								useAudioTrack = parser.getAttributeValue(null, "use-audio-track");
							}
							break;
						case XmlPullParser.END_TAG:
							if (key != null && key.equals(device))
							{
								ReportManagerAPI.debug(TAG, "getAudioQuirks: key=" + key);
								// Only attributes that are present override the defaults; a
								// non-numeric level throws and is caught below.
								if (innerPhoneMaxLevel != null)
								{
									ReportManagerAPI.debug(TAG, "getAudioQuirks: inner-phone-max-level=" + innerPhoneMaxLevel);
									quirks.maxInnerPhoneLevel = Integer.parseInt(innerPhoneMaxLevel);
								}
								if (speakerPhoneMaxLevel != null)
								{
									ReportManagerAPI.debug(TAG, "getAudioQuirks: speaker-phone-max-level=" + speakerPhoneMaxLevel);
									quirks.maxSpeakerPhoneLevel = Integer.parseInt(speakerPhoneMaxLevel);
								}
								if (micMaxLevel != null)
								{
									ReportManagerAPI.debug(TAG, "getAudioQuirks: mic-max-level=" + micMaxLevel);
									quirks.maxMicLevel = Integer.parseInt(micMaxLevel);
								}
								if (speakerPhoneMode != null)
								{
									ReportManagerAPI.debug(TAG, "getAudioQuirks: speaker-phone-mode=" + speakerPhoneMode);
									quirks.speakerPhoneMode = Boolean.parseBoolean(speakerPhoneMode);
								}
								if (useAudioTrack != null)
								{
									ReportManagerAPI.debug(TAG, "getAudioQuirks: use-audio-track=" + useAudioTrack);
									quirks.useAudioTrack = Boolean.parseBoolean(useAudioTrack);
								}
								is.close();
								// Only a matched entry is cached. After a parse error, any fields
								// already set are returned but not cached.
								mCachedAudioQuirks = quirks;
								return mCachedAudioQuirks;
							}
							break;
					}
					event = parser.next();
				} while (event != XmlPullParser.END_DOCUMENT);
				is.close();
			}
			catch(Exception e)
			{
				ReportManagerAPI.error(TAG, "getAudioQuirks", e);
			}
		}		

		return quirks;
	}

	/**
	 * Camera description produced by the XML parser or the Camera API fallback; toString leaves
	 * out formats.
	 */
	public static class CameraInfo
	{
		public int facing;
		public int rotation;
		public boolean horizontalFlip;
		public boolean positiveRotation; 
		public List<CameraInfoSize> sizes;
		public List<Integer> frameRates;
		public List<Integer> formats;
		
		public CameraInfo()
		{
			// -1 marks facing as unset; the XML parser rejects cameras that keep it.
			facing = -1;
			rotation = 0;
			horizontalFlip = false;
			positiveRotation = true;
			sizes = new ArrayList<CameraInfoSize>();
			frameRates = new ArrayList<Integer>();
			formats = new ArrayList<Integer>();
		}

		@Override
		public String toString()
		{
			return 
				"(" +
				"facing=" + facing + ", " +
				"rotation=" + rotation + ", " +
				"horizontal-flip=" + horizontalFlip + ", " +
				"positive-rotation=" + positiveRotation + ", " +
				"sizes=" + sizes + ", " +
				"frameRates=" + frameRates +
				")";
		}
	}
	
	/**
	 * A width or height of 0 marks the size as unset; the XML parser drops such sizes.
	 */
	public static class CameraInfoSize
	{
		public int width;
		public int height;
	
		public CameraInfoSize()
		{
			width = 0;
			height = 0;
		}
	
		public CameraInfoSize(Camera.Size size)
		{
			width = size.width;
			height = size.height;
		}
		
		@Override
		public String toString()
		{
			return 
				"(" +
				"width=" + width + ", " +
				"height=" + height +
				")";
		}
	}
}
