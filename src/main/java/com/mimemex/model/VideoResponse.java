/*
 * Gson reads the reply's "data" array into a list of Data items, each holding one YouTube video id
 * string, alongside the success flag.
 */
package com.mimemex.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoResponse {

    public class Data {
        @SerializedName("youtube_video_id")
        private String youtube_video_id;

        public String getYoutube_video_id() {
            return youtube_video_id;
        }
    }

    @SerializedName("success")
    private boolean success;
    @SerializedName("data")
    private List<Data> dataList;

    public boolean isSuccess() {
        return success;
    }

    public List<Data> getDataList() {
        return dataList;
    }
}
