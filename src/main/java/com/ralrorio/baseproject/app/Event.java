/*
 * Runs a scripted sequence of actions given as JSON objects, each naming a "function" from
 * functionNames and optionally delayed by "wait" and gated by an "if" condition. execute resets
 * the run state and calls prepareNextFunction, which takes the next entry and passes it through
 * checkConditionsAfter and checkConditions to doFunction. Each path then calls prepareNextFunction
 * again, either directly or from a callback, so the list advances one entry at a time across
 * threads and asynchronous property lookups. Nested Event instances run "else", "do" and loop
 * bodies, and their EventListener callbacks resume the outer sequence. The two prevent flags are
 * cleared by execute, set by some actions, and read through getters.
 */
package com.ralrorio.baseproject.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applibres.esboco.de.pregacao.CustomApplication;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.app.media.CustomMediaPlayer;
import com.ralrorio.baseproject.app.monetization.ads.InterstitialManager;
import com.ralrorio.baseproject.util.DateUtil;
import com.ralrorio.baseproject.util.ImageUtil;
import com.ralrorio.baseproject.util.ObjectUtil;
import com.ralrorio.baseproject.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event {
    EventListener eventListener;
    /**
     * Index of the next entry to run. It is incremented before the entry runs, so any later
     * prepareNextFunction call, including one from a callback, moves to the following entry.
     */
    int currentIndex = 0;

    /**
     * Set only by kill and never cleared, not even by execute, so a killed instance stays stopped
     * for good.
     */
    boolean shouldAbortExecution = false;
    boolean shouldPreventPageLoading = false, shouldPreventWebNavigation = false;

    /**
     * Creation time in milliseconds, as text. It is passed as the last argument of the
     * PropertyManager.get calls made by WAIT and by Loop.
     */
    String tag;

    /**
     * Stays null when a String argument fails to parse, or when the constructor gets a type it
     * does not handle. prepareNextFunction then throws inside its try and reports onFailed.
     */
    JSONArray functions;
    EventCaller eventCaller;
    Context context;

    /**
     * doFunction compares the result of Util.indexOf(name, functionNames) with these constants.
     * Each constant must therefore equal the position of its name in functionNames, and adding an
     * action needs both at the same index.
     */
    public static final byte NOOP = 0;
    public static final byte GOTO = 1;
    public static final byte BACK = 2;
    public static final byte PLAY = 3;
    public static final byte STOP = 4;
    public static final byte SET = 5;
    public static final byte POPUP = 6;
    public static final byte REFRESH = 7;
    public static final byte OPEN = 8;
    public static final byte ABORT = 9;
    public static final byte SIGNUP = 10;
    public static final byte LOGIN = 11;
    public static final byte LOGOUT = 12;
    public static final byte FINISH = 13;
    public static final byte ADD = 14;
    public static final byte MULTIPLY = 15;
    public static final byte DIVIDE = 16;
    public static final byte INCREASE = 17;
    public static final byte REDUCE = 18;
    public static final byte DELETE = 19;
    public static final byte ROUND = 20;
    public static final byte BROWSER = 21;
    public static final byte INTERSTITIAL = 22;
    public static final byte REWARD = 23;
    public static final byte PURCHASE = 24;
    public static final byte TRACK = 25;
    public static final byte CAMERA = 26;
    public static final byte FILE = 27;
    public static final byte UPLOAD = 28;
    public static final byte WAIT = 29;
    public static final byte LOOP = 30;
    public static final byte CALENDAR = 31;
    public static final byte CALL = 32;
    public static final byte START = 33;
    public static final byte END = 34;
    public static final byte LISTEN = 35;
    public static final byte ADDRESS = 36;
    public static final byte REQUEST = 37;
    public static final byte DOWNLOAD = 38;
    public static final byte SHARE = 39;
    public static final byte REGEX = 40;
    public static final byte RESIZE = 41;
    public static final byte CALCULATE = 42;
    public static final byte COLLECTION = 43;
    public static final byte DO = 44;

    /**
     * The order of this array is the mapping from name to code. A name that matches no case in
     * doFunction does nothing, and the sequence moves on.
     */
    public static final String[] functionNames=new String[]{"noop", "goto", "back", "play", "stop", "set", "popup", "refresh", "open", "abort", "signup", "login", "logout", "finish", "add", "multiply", "divide", "increase", "reduce", "delete", "round", "browser", "interstitial", "reward", "purchase", "track", "camera", "file", "upload", "wait", "loop", "calendar", "call", "start", "end", "listen", "address", "request", "download", "share", "regex", "resize", "calculate", "collection", "do"};

    /**
     * Loaded from functions.json on the first getEvent call and shared by every instance. If
     * loading throws, the field stays null and the next call tries again.
     */
    private static JSONObject functionFile;

    /**
     * Looks up key in the cached file. An object or array is returned as a new copy parsed from
     * its text, so callers can change it without touching the cache. Other values are returned as
     * they are, a missing key gives null, and any exception gives null.
     */
    public static Object getEvent(String key, Context context){
        try{
            if(functionFile==null){
                functionFile=Util.openJSON(context, "functions.json");
            }
            Object o=functionFile.opt(key);
            if(o instanceof JSONObject){
                return new JSONObject(o.toString());
            }else if(o instanceof JSONArray){
                return new JSONArray(o.toString());
            }
            return o;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The element that actions act on. It is passed to PropertyManager.set and delete, to
     * showModal and to listeners, and nested Events inherit it.
     */
    public interface EventCaller {

        void setElementProperty(String property, Object value);
    }

    /**
     * prepareNextFunction clears the listener field before calling it, so each execute call
     * reports at most one of these two results.
     */
    public interface EventListener {

        void onSuccess();
        void onFailed();
    }

    /**
     * Accepts a single JSONObject, wrapped as a one-entry list, or a JSONArray, used as it is. A
     * String starting with "[" is parsed as a list and any other String as one object, so
     * "{\"function\":\"back\"}" becomes a list with one entry. A parse failure is only reported
     * later, when execute runs.
     */
    public Event(Object what, EventCaller eventCaller, Context context){
        this.tag=System.currentTimeMillis()+"";
        if(what instanceof JSONObject){
            functions = new JSONArray();
            functions.put(what);
        }else if(what instanceof String){
            try{
                if(((String) what).startsWith("[")){
                    functions = new JSONArray((String) what);
                }else{
                    functions = new JSONArray();
                    functions.put(new JSONObject((String) what));
                }
            }catch (Exception e){
                functions = null;
            }
        }else if(what instanceof JSONArray) {
            functions = (JSONArray) what;
        }
        this.eventCaller=eventCaller;
        this.context=context;
    }

    /**
     * The flag is checked only at the start of prepareNextFunction and in Loop.next. A step
     * already running still finishes, and its continuation then stops without calling the
     * listener.
     */
    public void kill(){
        shouldAbortExecution = true;
    }

    public boolean shouldPreventPageLoading(){
        return shouldPreventPageLoading;
    }

    public boolean shouldPreventWebNavigation(){
        return shouldPreventWebNavigation;
    }

    /**
     * The first entry starts on the calling thread and runs there until it hits its first
     * asynchronous point. Loop calls this again on the same instance for each iteration; that
     * works because the index and flags are reset here, while the kill flag is not.
     */
    public void execute(final EventListener l){
        currentIndex=0;
        eventListener=l;
        shouldPreventPageLoading = false;
        shouldPreventWebNavigation = false;
        prepareNextFunction();
    }

    /**
     * Advances the sequence by one entry. Every asynchronous step must call this exactly once when
     * it finishes, or the sequence stalls. After the last entry it reports onSuccess once and
     * returns. After kill() it returns without calling the listener. A list that could not be
     * read, or an entry that is not an object, reports onFailed once.
     */
    public void prepareNextFunction() {
        try{
            if(shouldAbortExecution){
                return;
            }
            if(currentIndex>=functions.length()){
                if(eventListener!=null){
                    EventListener l = eventListener; //make sure listener is called once only.
                    eventListener=null;
                    l.onSuccess();
                }
                return;
            }

            final JSONObject function=functions.getJSONObject(currentIndex);
            // ABORT overwrites this value, so the increment must happen before the entry runs.
            currentIndex++;

            checkConditionsAfter(function);
        }catch(Exception e){
            if(eventListener!=null){
                EventListener l = eventListener;
                eventListener=null;
                l.onFailed();
            }
        }
    }

    /**
     * "wait" is given in seconds: 1.5 sleeps 1500 ms on a new thread. The condition check and the
     * action then run on that background thread, not on the caller's thread. A non-numeric "wait"
     * throws inside the thread, and the catch runs the entry at once instead of dropping it.
     */
    private void checkConditionsAfter(final JSONObject function){
        if(function.has("wait")) {
            //Wait and then run
            new Thread(){
                @Override
                public void run(){
                    try{
                        Thread.sleep((long) (function.getDouble("wait")*1000));
                        checkConditions(function);
                    }catch (Exception e){
                        e.printStackTrace();
                        checkConditions(function);
                    }
                }
            }.start();
        }else{
            checkConditions(function);
        }
    }

    /**
     * Without "if", the entry runs directly. With it, PropertyManager.checkCondition decides
     * asynchronously. If true, an "and" object must also hold, through nestedCondition. If false,
     * an "or" object is tried next, then the "else" list. When none of these applies, the entry is
     * skipped and the sequence continues.
     */
    private void checkConditions(final JSONObject function){
        try{
            if(function.has("if")){
                final JSONObject functionIF=function.getJSONObject("if");

                PropertyManager.checkCondition(functionIF, context, new PropertyManager.ConditionListener() {
                    @Override
                    public void onConditionResult(boolean isTrue) {
                        try{
                            if(isTrue){
                                //execute and check for nested
                                if(functionIF.has("and")) {
                                    nestedCondition(function, functionIF.getJSONObject("and"));
                                    return;
                                }
                                doFunction(function);
                                return;
                            }else{
                                //go for OR
                                if(functionIF.has("or")){
                                    nestedCondition(function, functionIF.getJSONObject("or"));
                                    return;
                                }
                                //go for ELSE
                                if(functionIF.has("else")){
                                    // The "else" value may be an object, an array or a string, as
                                    // the constructor accepts. It runs as a separate Event sharing
                                    // this caller, and either outcome resumes this sequence, so a
                                    // failing else-list never fails the outer one.
                                    Event e=new Event(function.getJSONObject("if").get("else"), eventCaller, context);
                                    e.execute(new EventListener() {
                                        @Override
                                        public void onSuccess() {
                                            prepareNextFunction();
                                        }

                                        @Override
                                        public void onFailed() {
                                            //run next
                                            prepareNextFunction();
                                        }
                                    });
                                    return;
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        //run next
                        prepareNextFunction();
                    }
                });
            }else{
                //execute function
                doFunction(function);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Chains conditions recursively. Each "and" or "or" object is itself a condition and can carry
     * its own "and" or "or". For {A, and:{B, or:{C}}}, with A true, B false and C true, the action
     * runs. The fallback always comes from the top-level "if" object's "else", not from the nested
     * object.
     */
    private void nestedCondition(final JSONObject function, final JSONObject functionIF) {
        try{
            PropertyManager.checkCondition(functionIF, context, new PropertyManager.ConditionListener() {
                @Override
                public void onConditionResult(boolean isTrue) {
                    try{
                        if(isTrue){
                            if(functionIF.has("and")) {
                                nestedCondition(function, functionIF.getJSONObject("and"));
                                return;
                            }
                            doFunction(function);
                            return;
                        }else{
                            if(functionIF.has("or")){
                                nestedCondition(function, functionIF.getJSONObject("or"));
                                return;
                            }
                            if(function.getJSONObject("if").has("else")){
                                Event e=new Event(function.getJSONObject("if").get("else"), eventCaller, context);
                                e.execute(new EventListener() {
                                    @Override
                                    public void onSuccess() {
                                        //run next
                                        prepareNextFunction();
                                    }

                                    @Override
                                    public void onFailed() {
                                        //run next
                                        prepareNextFunction();
                                    }
                                });
                                return;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    //run next
                    prepareNextFunction();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cases that end in break fall through to the prepareNextFunction call at the bottom and
     * advance at once. SET, OPEN, ADD, INTERSTITIAL, CALENDAR, RESIZE, DO and WAIT with "seconds"
     * return early and leave advancing to a callback or to the object given this Event. Exceptions
     * are printed, and the sequence still advances.
     */
    private void doFunction(final JSONObject function){
        try{
            switch(Util.indexOf(function.getString("function"), functionNames)){
                case GOTO: {
                    // The flags set here stay set until the next execute, so the caller can read
                    // them through the getters after starting the run.
                    shouldPreventWebNavigation = true;
                    gotoPage(function.getString("view"), context);
                    shouldPreventPageLoading = true;
                }break;
                case BACK: {
                    shouldPreventWebNavigation = true;
                    CustomApplication.instance.goBack();
                    shouldPreventPageLoading = true;
                }break;
                case PLAY: {
                    playAudio(function, context);
                }break;
                case STOP: {
                    CustomMediaPlayer.stopAudio(function.optString("what"));
                } break;
                case SET: {
                    // A JSON null and the string "null" both print as "null", so either one
                    // becomes a Java null value. "what" is resolved to a property key and "value"
                    // to its final value, each through PropertyManager.
                    final String setWhat = function.optString("what");
                    Object value = function.opt("value");
                    if(value.toString().equals("null")) value=null;
                    if(setWhat!=null){
                        final Object setValue = value;
                        PropertyManager.getKey(setWhat, CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
                            @Override
                            public void onPropertyReady(String whatProperty, final Object whatKey) {
                                PropertyManager.get(setValue, CustomApplication.instance.getApplicationContext(), new PropertyManager.PropertyListener() {
                                    @Override
                                    public void onPropertyReady(String p, final Object o) {
                                        try{
                                            // A one-shot listener on the key removes itself and
                                            // advances the sequence once the property change is
                                            // reported. It is registered before the set is posted
                                            // to the main looper, so the notification cannot
                                            // arrive before anyone is listening, even when this
                                            // code already runs on the main thread.
                                            PropertyManager.addPropertyListener(whatKey.toString(), new PropertyManager.PropertyListener() {
                                                @Override
                                                public void onPropertyReady(String property, Object ob) {
                                                    PropertyManager.removeListener(whatKey.toString(), property);
                                                    prepareNextFunction();
                                                }
                                            }, p);

                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PropertyManager.set(whatKey.toString(), o, eventCaller, CustomApplication.instance.getApplicationContext());
                                                }
                                            });
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }, "event");
                            }
                        }, "what");
                        // The property listener above continues the sequence, so the shared
                        // advance at the bottom must not run as well.
                        return;
                    }
                }break;
                case POPUP: {
                    shouldPreventWebNavigation = true;
                    CustomApplication.instance.showModal(function, eventCaller);
                    shouldPreventPageLoading = true;
                }break;
                case REFRESH: {
                    shouldPreventWebNavigation = true;
                    CustomApplication.instance.refresh(null);
                }break;
                case OPEN: {
                    open(function, context);
                    return;
                }
                case ABORT: {
                    shouldPreventWebNavigation = true;
                    // Makes the following prepareNextFunction find the list finished and report
                    // onSuccess, skipping the remaining entries. This is a normal finish, not a
                    // kill, so inside a nested else or do list it ends only that list, and the
                    // outer sequence continues.
                    currentIndex=functions.length(); //go to last event
                }break;
                case SIGNUP:{
                    UserManager.signup(function, context);
                }break;
                case LOGIN: {
                    UserManager.login(function, context);
                }break;
                case LOGOUT: {
                    UserManager.logout(function);
                } break;
                case FINISH: {
                    shouldPreventWebNavigation = true;
                    shouldPreventPageLoading = true;
                    CustomApplication.instance.shouldFinishCurrentSection();
                }break;
                case ADD: {
                    // "what" is re-parsed from its text, so it may be either an object or a JSON
                    // string. "key" is null when absent. This Event is handed over so that
                    // PropertyManager.add can continue it.
                    PropertyManager.add(new JSONObject(function.opt("what").toString()), function.optString("key", null), function.optString("to"), this);
                    return;
                }
                case MULTIPLY: {
                    ObjectUtil.multiply(CustomApplication.instance.getApplicationContext(), function);
                }break;
                case DIVIDE: {
                    ObjectUtil.divide(CustomApplication.instance.getApplicationContext(), function);
                }break;
                case INCREASE: {
                    ObjectUtil.increase(CustomApplication.instance.getApplicationContext(), function);
                }break;
                case REDUCE: {
                    ObjectUtil.reduce(CustomApplication.instance.getApplicationContext(), function);
                }break;
                case DELETE: {
                    PropertyManager.delete(function.optString("what"), eventCaller);
                } break;
                case ROUND: {
                    ObjectUtil.round(CustomApplication.instance.getApplicationContext(), function);
                } break;
                case BROWSER: {
                    shouldPreventWebNavigation = true;
                    CustomApplication.instance.openBrowser(function.getString("url"));
                } break;
                case INTERSTITIAL: {
                    // Receives this Event so that InterstitialManager can continue the sequence
                    // when the ad flow ends.
                    InterstitialManager.show(function.optString("placement"), this);
                    return;
                }
                case REWARD: {

                }break;
                case PURCHASE: {

                }break;
                case TRACK: {
                    AnalyticsManager.track(function);
                } break;
                case CAMERA: {

                }break;
                case FILE: {

                }break;
                case UPLOAD: {

                }break;
                case WAIT: {
                    // "seconds" may name a property and is resolved first. A value of 2.5 waits
                    // 2500 ms. An unparsable value continues immediately through the catch.
                    Object seconds = function.opt("seconds");
                    // Without "seconds", the case breaks and the next entry runs at once.
                    if(seconds!=null){
                        PropertyManager.get(seconds.toString(), context, new PropertyManager.PropertyListener() {
                            @Override
                            public void onPropertyReady(String property, Object value) {
                                try{
                                    // Posted to the main looper, so the next entry runs on the
                                    // main thread whichever thread resolved the property.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            prepareNextFunction();//go to next function
                                        }
                                    }, (long) (Double.parseDouble(value.toString())*1000));

                                }catch (Exception e){
                                    prepareNextFunction();//go to next function
                                }
                            }
                        }, tag);
                        return;
                    }
                } break;
                case LOOP: {
                    // The loop runs on its own, and the case breaks, so the outer sequence
                    // continues at once without waiting for the loop to finish.
                    new Loop(function);
                }break;
                case CALENDAR: {
                    // The calendar dialog is given this Event and is responsible for advancing the
                    // sequence.
                    DateUtil.showCalendarDialog(context, function, this);
                    return;
                }
                case CALL: {

                }break;
                case START: {

                }break;
                case END: {

                }break;
                case LISTEN: {
                    PropertyManager.addListenerFunction(function, eventCaller);
                } break;
                case ADDRESS: {

                }break;
                case REQUEST: {

                }break;
                case DOWNLOAD: {

                }break;
                case SHARE: {

                }break;
                case REGEX: {
                    ObjectUtil.regex(CustomApplication.instance.getApplicationContext(), function);
                } break;
                case RESIZE: {
                    // resize advances the sequence itself once its chain of lookups ends.
                    resize(CustomApplication.instance.getApplicationContext(), function);
                    return;
                }
                case CALCULATE: {

                }break;
                case COLLECTION: {

                }break;
                case DO: {
                    // "what" is a nested entry list. The outer sequence resumes after it whether
                    // it succeeds or fails.
                    new Event(function.opt("what"), eventCaller, context).execute(new EventListener() {
                        @Override
                        public void onSuccess() {
                            prepareNextFunction();
                        }

                        @Override
                        public void onFailed() {
                            prepareNextFunction();
                        }
                    });
                    return;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        prepareNextFunction();
    }

    public void gotoPage(String page, Context context){
        Page p = Page.getPage(page, context);
        CustomApplication.instance.gotoPage(p);
    }

    /**
     * "what" is the address to open. The finally block advances the sequence on every path,
     * including the early return when "what" is absent and any exception, which is why the OPEN
     * case returns without advancing.
     */
    public void open(JSONObject object, Context context) {
        try{
            String url=object.optString("what", null);
            if(url==null) return;
            CustomApplication.instance.openBrowser(url);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            prepareNextFunction();
        }
    }

    /**
     * The resolved value is cast to String and used as the audio source, and "loop" defaults to
     * false. Nothing here advances the sequence: doFunction does that right after the call, so
     * playback is not awaited.
     */
    private void playAudio(final JSONObject function, final Context context){
        try{
            PropertyManager.get(function.optString("what"), context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String property, Object value) {
                    CustomMediaPlayer.playAudio((String) value, function.optBoolean("loop", false), context);
                }
            }, null);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resolves its inputs one by one with a single listener that is passed again with a different
     * label: "what", then "width" or "max_width", then "quality". The switch depends on that label
     * coming back as the property argument. With neither width nor max_width, nothing is resized
     * and the sequence just advances.
     */
    public void resize(final Context context, final JSONObject function) {
        final String what = function.optString("what", null);
        if(what==null){
            prepareNextFunction();
            return;
        }
        PropertyManager.get(what, context, new PropertyManager.PropertyListener() {
            // A width or max_width that is not given stays 0, and quality stays 100 unless it is
            // given.
            int width = 0;
            int max_width = 0;
            int quality = 100;
            String image;

            // Reached once at the end of each complete chain. It resizes the image and then
            // advances the sequence.
            private void scaleImg() {
                ImageUtil.resize(CustomApplication.instance.getContentResolver(), CustomApplication.instance.getPackageName(), CustomApplication.instance.localPath, image, width, max_width, quality);
                prepareNextFunction();
            }

            @Override
            public void onPropertyReady(String property, Object value) {
                switch (property) {
                    case "what":{
                        image = (String) value;
                        if (function.has("width")) {
                            PropertyManager.get(function.opt("width"), context, this, "width");
                        } else if (function.has("max_width")) {
                            PropertyManager.get(function.opt("max_width"), context, this, "max_width");
                        } else {
                            prepareNextFunction();
                        }
                    }break;
                    case "width":{
                        // Accepts fractional text and truncates it, so "120.7" gives a width of
                        // 120.
                        width = (int) Double.parseDouble(value.toString());
                        if (function.has("max_width")) {
                            PropertyManager.get(function.opt("max_width"), context, this, "max_width");
                        } else if (function.has("quality")) {
                            PropertyManager.get(function.opt("quality"), context, this, "quality");
                        } else {
                            scaleImg();
                        }
                    }break;
                    case "max_width":{
                        max_width = (int) Double.parseDouble(value.toString());
                        if (function.has("quality")) {
                            PropertyManager.get(function.opt("quality"), context, this, "quality");
                        } else {
                            scaleImg();
                        }
                    }break;
                    case "quality":{
                        try {
                            if (value instanceof String) {
                                String text = (String) value;
                                // A trailing percent sign is stripped, so "80%" gives 80. Text
                                // that does not parse falls back to 100.
                                quality = Integer.parseInt(text.endsWith("%") ? text.substring(0, text.length()-1) : text);
                            } else {
                                quality = ((Number) value).intValue();
                            }
                        } catch (Exception e) {
                            quality = 100;
                        }
                        scaleImg();
                    }break;
                }

            }
        }, "what");
    }

    /**
     * maxIterations of -1 means no limit; 0 runs the body no times. Completing the inner Event
     * calls onSuccess, which starts the next iteration.
     */
    private class Loop implements EventListener{
        /**
         * Both values are milliseconds. iterationStart is taken at the start of each next() call,
         * before any condition check.
         */
        long interval, iterationStart;
        /**
         * Starts at -1 so that the first next() makes it 0. With maxIterations 3, iterations 0, 1
         * and 2 run, and the check ends the loop at 3.
         */
        long currentIteration;
        Event whatEvent;
        long maxIterations;
        JSONObject runCondition;

        /**
         * Resolves "iterations" and then "interval", in that order, before the first iteration
         * starts. Text that Long.parseLong rejects, such as "2.5", means no limit. A "while"
         * condition is checked before every iteration, including the first.
         */
        public Loop(final JSONObject function){
            interval=0;
            Object what=function.opt("what");
            if(what==null){
                end();
                return;
            }
            currentIteration=-1;
            runCondition = function.optJSONObject("while");

            // One Event is reused for the body on every iteration. execute resets its index each
            // time.
            whatEvent=new Event(what, eventCaller, context);

            Object iterations=function.opt("iterations");
            if(iterations!=null){
                PropertyManager.get(iterations.toString(), context, new PropertyManager.PropertyListener() {
                    @Override
                    public void onPropertyReady(String property, Object value) {
                        try{
                            maxIterations=Long.parseLong(value.toString());
                        }catch (Exception e){
                            maxIterations=-1; //no limit
                        }
                        getInterval(function);
                    }
                }, tag);
            }else{
                maxIterations=-1; //no limit
                getInterval(function);
            }

        }

        /**
         * Converts seconds to milliseconds, so 0.5 gives 500. A value that does not parse leaves
         * the interval at 0, and the next iteration then starts without delay.
         */
        private void getInterval(JSONObject function){
            Object o=function.opt("interval");
            if(o!=null){
                PropertyManager.get(o.toString(), context, new PropertyManager.PropertyListener() {
                    @Override
                    public void onPropertyReady(String property, Object value) {
                        try{
                            interval=(long) (Double.parseDouble(value.toString())*1000);
                        }catch (Exception e){
                        }
                        next();
                    }
                }, tag);
            }else{
                next();
            }
        }

        /**
         * The checks run in a fixed order: the iteration limit, then the outer Event's kill flag,
         * then the "while" condition.
         */
        private void next(){
            iterationStart=System.currentTimeMillis();
            currentIteration++;
            if(maxIterations>=0 && currentIteration>=maxIterations){
                end();
                return;
            }
            // Killing the outer Event stops the loop at the next iteration boundary and also kills
            // the body, so a body that is still running stops advancing.
            if(shouldAbortExecution){
                whatEvent.kill();
                end();
                return;
            }
            if(runCondition==null){
                whatEvent.execute(this);
                return;
            }
            // Once the condition is false, the loop ends and does not run again.
            PropertyManager.checkCondition(runCondition, context, new PropertyManager.ConditionListener() {
                @Override
                public void onConditionResult(boolean isTrue) {
                    try{
                        if(isTrue){
                            whatEvent.execute(Loop.this);
                            return;
                        }
                        end();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        private void end(){

        }

        @Override
        public void onSuccess() {
            // The interval counts from the start of an iteration, not its end. With a 2000 ms
            // interval and a body taking 500 ms, the next iteration starts 1500 ms later. It is
            // posted to the main thread, so no thread is blocked and the stack does not grow.
            long delay=0;
            if(interval>0){
                long timeElapsed = System.currentTimeMillis()-iterationStart;
                if(timeElapsed<interval){
                    delay=interval-timeElapsed;
                }
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    next();
                }
            }, delay);
        }

        @Override
        public void onFailed() {
            // A failing body ends the loop, and no further iterations are started.
            end();
        }
    }
}
