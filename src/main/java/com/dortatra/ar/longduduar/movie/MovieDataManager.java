/*
 * Keeps the movie templates from the movies.json asset in a map keyed by name and builds a
 * per-code copy whose video folder and audio file depend on which assets exist. load must run
 * before either get can return a movie.
 */
package com.dortatra.ar.longduduar.movie;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.dortatra.ar.longduduar.util.AssetHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MovieDataManager {

    private static final String TAG = "MovieDataManager";

    private Map<String, Movie> mMovieMap;

    public MovieDataManager() {
        mMovieMap = new ConcurrentHashMap<>();
    }

    /**
     * A name that appears twice keeps the later entry; a null parse result leaves the map as it
     * was.
     */
    public void load(Context context) {
        String txtMovies = AssetHelper.readText(context, "movies.json");
        List<Movie> movieList = JSON.parseArray(txtMovies, Movie.class);
        if (movieList != null) {
            for (Movie movie : movieList) {
                mMovieMap.put(movie.getName(), movie);
            }
        }
    }

    public Movie get(String name) {
        return mMovieMap.get(name);
    }

    /**
     * Takes the last character of code as the template name and the last two as the asset name.
     * For "X23" the template is "3", and video becomes "23" if that folder exists, otherwise "53";
     * audio follows the same rule for a file. A code shorter than two characters, or an unknown
     * template, throws inside the try, which logs it and returns null.
     */
    public Movie get(Context context, String code) {
        Movie movie = null;
        try {
            String name = code.substring(code.length() - 1, code.length());
            String fullname = code.substring(code.length() - 2, code.length());

            Movie template = mMovieMap.get(name);
            movie = template.clone();
            if (AssetHelper.existFolder(context, fullname)) {
                movie.setVideo(fullname);
            } else {
                movie.setVideo("5" + name);
            }

            if (AssetHelper.existFile(context, fullname)) {
                movie.setAudio(fullname);
            } else {
                movie.setAudio("5" + name);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return movie;
    }
}
