/*
 * Holds an ordered list of pairs, each a stored file name and a name to show, and carries them
 * between components as a Parcelable. writeToParcel flattens the pairs into one string array, and
 * the Parcel constructor, reached through CREATOR, rebuilds the pairs from that array, so the two
 * must keep the same layout. Entries are read by index, in the order they were added.
 */
package com.belralia.movingcompanion.control;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FileList implements Parcelable {

    private class Tuple<X, Y> {
        public final X x;
        public final Y y;

        public Tuple(X x, Y y) {
            this.x = x;
            this.y = y;
        }
    }

    private ArrayList<Tuple<String, String>> myFiles = new ArrayList<Tuple<String, String>>();

    public FileList() {
    }

    public FileList(Parcel in) {
        String[] names = in.createStringArray();
        // Steps two at a time: names[x] is the file name and names[x + 1] its readable name,
        // matching the layout writeToParcel produces.
        for (int x = 0; x < names.length; x += 2) {
            myFiles.add(new Tuple<String, String>(names[x], names[x + 1]));
        }
    }

    public void add(String filename, String readableName) {
        myFiles.add(new Tuple<String, String>(filename, readableName));
    }

    public String getFilename(int index) {
        return myFiles.get(index).x;
    }

    public String getReadableName(int index) {
        return myFiles.get(index).y;
    }

    public String[] getReadableNames() {
        String[] names = new String[myFiles.size()];
        for (int x = 0; x < myFiles.size(); x++) {
            names[x] = getReadableName(x);
        }
        return names;
    }

    public int size() {
        return myFiles.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Two entries give [file0, readable0, file1, readable1]; an empty list writes an empty
        // array.
        String[] names = new String[myFiles.size() * 2];
        for (int x = 0; x < myFiles.size(); x++) {
            names[x * 2] = myFiles.get(x).x;
            names[(x * 2) + 1] = myFiles.get(x).y;
        }
        out.writeStringArray(names);
    }

    public static final Parcelable.Creator<FileList> CREATOR
            = new Parcelable.Creator<FileList>() {
        public FileList createFromParcel(Parcel in) {
            return new FileList(in);
        }

        public FileList[] newArray(int size) {
            return new FileList[size];
        }
    };
}
