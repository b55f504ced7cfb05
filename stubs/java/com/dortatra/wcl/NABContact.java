package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.ArrayList;
import java.util.List;

/** Engine stand-in: a contact of the network address book. Its id is given by the engine. */
public class NABContact {

    private int mId;
    private String mDisplayName;
    private String mFirstName;
    private String mSurname;
    private boolean mStarred;
    private boolean mIsMyProfile;
    private List<NABContactAddr> mNumbers = new ArrayList<>();
    private List<NABContactAddr> mEmails = new ArrayList<>();
    private List<String> mOrganizations = new ArrayList<>();
    private FileStorePath mPicturePath;

    public NABContact() {
    }

    /** A copy (the engine hands out copies of what it holds). */
    public NABContact(NABContact other) {
        mId = other.mId;
        mDisplayName = other.mDisplayName;
        mFirstName = other.mFirstName;
        mSurname = other.mSurname;
        mStarred = other.mStarred;
        mIsMyProfile = other.mIsMyProfile;
        mNumbers = new ArrayList<>(other.mNumbers);
        mEmails = new ArrayList<>(other.mEmails);
        mOrganizations = new ArrayList<>(other.mOrganizations);
        mPicturePath = other.mPicturePath;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getSurname() {
        return mSurname;
    }

    public void setSurname(String surname) {
        mSurname = surname;
    }

    public boolean getStarred() {
        return mStarred;
    }

    public void setStarred(boolean starred) {
        mStarred = starred;
    }

    public boolean getIsMyProfile() {
        return mIsMyProfile;
    }

    public void setIsMyProfile(boolean isMyProfile) {
        mIsMyProfile = isMyProfile;
    }

    public List<NABContactAddr> getNumbers() {
        return mNumbers;
    }

    public void setNumbers(List<NABContactAddr> numbers) {
        mNumbers = numbers == null ? new ArrayList<NABContactAddr>() : numbers;
    }

    public List<NABContactAddr> getEmails() {
        return mEmails;
    }

    public void setEmails(List<NABContactAddr> emails) {
        mEmails = emails == null ? new ArrayList<NABContactAddr>() : emails;
    }

    public List<String> getOrganizations() {
        return mOrganizations;
    }

    public void setOrganizations(List<String> organizations) {
        mOrganizations = organizations == null ? new ArrayList<String>() : organizations;
    }

    /** @return the picture, or null without one. */
    public FileStorePath getPicturePath() {
        return mPicturePath;
    }

    public void setPicturePath(FileStorePath picturePath) {
        mPicturePath = picturePath;
    }
}
