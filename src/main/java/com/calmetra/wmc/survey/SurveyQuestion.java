/*
 * Immutable answer option that can travel in a Parcel; the Parcel constructor and writeToParcel
 * must read and write the same fields in the same order.
 */
package com.calmetra.wmc.survey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One answer option of a compound survey question: its text and whether choosing it clears the
 * other options (mutually exclusive).
 */
public class SurveyQuestion implements Parcelable {
    private final String question;
    private final boolean mutEx;

    public SurveyQuestion(String question, boolean mutEx) {
        this.question = question;
        this.mutEx = mutEx;
    }

    protected SurveyQuestion(Parcel in) {
        question = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        mutEx = in.readByte() != 0;
    }

    public String getQuestion() {
        return question;
    }

    public boolean isMutEx() {
        return mutEx;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeByte((byte) (mutEx ? 1 : 0));
    }

    /**
     * CREATOR is the static field Android's Parcelable mechanism looks up to rebuild instances and
     * arrays.
     */
    public static final Parcelable.Creator<SurveyQuestion> CREATOR = new Parcelable.Creator<SurveyQuestion>() {
        public SurveyQuestion createFromParcel(Parcel in) {
            return new SurveyQuestion(in);
        }

        public SurveyQuestion[] newArray(int size) {
            return new SurveyQuestion[size];
        }
    };
}
