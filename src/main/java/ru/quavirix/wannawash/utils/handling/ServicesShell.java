/*
 * Tracks a list of ids that switches between usable (non-null) and used (null). use() moves the
 * current list into mLastIdsList; the reestablish methods bring back either that saved list or a
 * fresh empty one.
 */
package ru.quavirix.wannawash.utils.handling;

import java.util.ArrayList;

public class ServicesShell{
    ArrayList<String> mIdsList;
    ArrayList<String> mLastIdsList;

    public ServicesShell(){
        mIdsList = null;
        mLastIdsList = new ArrayList<String>();
    }

    /**
     * Both fields hold the same list object here, so ids added before the first use() also show up
     * in the saved list.
     */
    public ServicesShell(ArrayList<String> idsList){
        mIdsList = idsList;
        mLastIdsList = idsList;
    }

    /**
     * Null ids are ignored. A non-null id on a used shell creates a new list, which makes the
     * shell usable again.
     */
    public void addId(String id){
        if(id != null){
            if(mIdsList != null) mIdsList.add(id);
            else {
                mIdsList = new ArrayList<String>();
                mIdsList.add(id);
            }
        }
    }

    public void removeId(String id){
        if(mIdsList != null) {
            mIdsList.remove(id);
        }
    }

    /**
     * Returns null after use() until one of the reestablish methods or addId runs.
     */
    public ArrayList<String> getIds(){
        return mIdsList;
    }

    public boolean isUsable(){
        return mIdsList != null;
    }

    public void use(){
        mLastIdsList = mIdsList;
        mIdsList = null;
    }

    public void reestablishClearUsable(){
        mIdsList = new ArrayList<String>();
    }

    public void reestablishUsable(){
        mIdsList = mLastIdsList;
    }
}
