/*
 * Gson fills these private fields by reflection, matching each JSON key to the field of the same
 * name. The nested static classes mirror the nested objects user, caption, images and videos.
 * There are getters but no setters; keys missing from the response leave objects null and numbers
 * 0.
 */
package com.daltazo.instaplusdownloader.models;

/**
 * Gson model of one entry of the profile response {"items": [...]}; the field names are the JSON
 * keys.
 */
public class ItemPost {

    private User user;
    private Caption caption;
    private String link;
    private Resolutions images;
    private Resolutions videos;
    /**
     * A long read from the JSON number; 0 when the key is absent.
     */
    private long created_time;
    /**
     * A String; Gson accepts a JSON number here as well as a string.
     */
    private String video_views;

    public User getUser() {
        return user;
    }

    public Caption getCaption() {
        return caption;
    }

    public String getLink() {
        return link;
    }

    public Resolutions getImages() {
        return images;
    }

    public Resolutions getVideos() {
        return videos;
    }

    public long getCreated_time() {
        return created_time;
    }

    public String getVideo_views() {
        return video_views;
    }

    public static class User {
        private String full_name;
        private String username;
        private String profile_picture;

        public String getFull_name() {
            return full_name;
        }

        public String getUsername() {
            return username;
        }

        public String getProfile_picture() {
            return profile_picture;
        }
    }

    public static class Caption {
        private String text;

        public String getText() {
            return text;
        }
    }

    /**
     * The "images" and "videos" objects; videos have no thumbnail.
     */
    public static class Resolutions {
        /**
         * Each resolution is a Media object that holds only a url.
         */
        private Media low_resolution;
        private Media standard_resolution;
        private Media thumbnail;

        public Media getLow_resolution() {
            return low_resolution;
        }

        public Media getStandard_resolution() {
            return standard_resolution;
        }

        public Media getThumbnail() {
            return thumbnail;
        }
    }

    public static class Media {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
