/*
 * Models an animated sequence made of tracks, whose keyframes give position, depth, scale, opacity
 * and rotation over time, and a trigger that decides which chat messages start it. validate
 * normalises an instance in place: it clamps numbers, cleans strings and throws
 * IllegalArgumentException on structural errors. It also sorts the keyframes, which pose relies
 * on. matches tests a message against the trigger, and pose interpolates a track's keyframes at a
 * given time. The state is plain mutable fields that Gson serialises, and copy uses the same Gson
 * round trip.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class StageTimeline {
    static final Gson JSON = new Gson();
    /**
     * validate throws rather than truncating when a sequence has more tracks, or a track more
     * keyframes, than these limits.
     */
    static final int MAX_TIMELINES = 64, MAX_TRACKS = 32, MAX_KEYS = 128;

    /**
     * The default id is blank, which validate rejects, so an id must be assigned first.
     */
    String id = "", name = "New sequence", trigger = "MANUAL", command = "";
    boolean enabled = true;
    double durationSeconds = 6, cooldownSeconds = 10;
    List<Track> tracks = new ArrayList<>();

    /**
     * Its start and duration are placed within the sequence, and validate clamps its key times to
     * 0..durationSeconds.
     */
    static final class Track {
        String id = "", type = "MEDIA", value = "", mode = "HUD";
        double startSeconds, durationSeconds = 6;
        List<Keyframe> keys = new ArrayList<>();
    }

    static final class Keyframe {
        double timeSeconds, x = .5, y = .5, z = 3, scale = 1, opacity = 1, rotation;
        String easing = "SMOOTH";
        Keyframe() {}
        /**
         * Leaves z at 3, rotation at 0 and easing SMOOTH.
         */
        Keyframe(double time,double x,double y,double scale,double opacity){timeSeconds=time;this.x=x;this.y=y;this.scale=scale;this.opacity=opacity;}
    }

    /**
     * json writes all six fields as numeric properties.
     */
    record Pose(double x,double y,double z,double scale,double opacity,double rotation){JsonObject json(){JsonObject data=new JsonObject();data.addProperty("x",x);data.addProperty("y",y);data.addProperty("z",z);data.addProperty("scale",scale);data.addProperty("opacity",opacity);data.addProperty("rotation",rotation);return data;}}

    void validate() {
        // The id is lowercased and every character outside a-z, 0-9, _ and - becomes '-', so "My
        // Seq!" turns into "my-seq-".
        id = identifier(id); name = clean(name, 80);
        if (id.isBlank() || name.isBlank()) throw new IllegalArgumentException("Sequence needs an ID and a name");
        // The trigger is either one of these fixed names or a value ChatEventKind accepts.
        if (!List.of("MANUAL","NORMAL","DONATION","FEATURED","MODERATOR","MENTION","COMMAND").contains(trigger) && !ChatEventKind.validTrigger(trigger)) throw new IllegalArgumentException("Unknown sequence trigger");
        command = clean(command, 64).toLowerCase(Locale.ROOT);
        // A command trigger needs one lowercase token that starts with "!", such as "!hype".
        if (trigger.equals("COMMAND") && (!command.startsWith("!") || command.contains(" "))) throw new IllegalArgumentException("Command must be a single !name");
        // Values out of range are clamped, and NaN or infinite values fall back to 6 and 10
        // seconds.
        durationSeconds = range(durationSeconds, .1, 120, 6); cooldownSeconds = range(cooldownSeconds, 1, 3600, 10);
        if (tracks == null) tracks = new ArrayList<>();
        if (tracks.size() > MAX_TRACKS) throw new IllegalArgumentException("Maximum " + MAX_TRACKS + " tracks per sequence");
        Set<String> ids = new HashSet<>();
        for (Track track : tracks) {
            if (track == null) throw new IllegalArgumentException("Empty track");
            track.id = identifier(track.id);
            // Ids are compared after normalisation, so "A b" and "a-b" clash.
            if (track.id.isBlank() || !ids.add(track.id)) throw new IllegalArgumentException("Track IDs must be unique");
            if (!List.of("MEDIA","TEXT","SOUND","PARTICLES","SCENE").contains(track.type)) throw new IllegalArgumentException("Unknown track action");
            track.value = clean(track.value, track.type.equals("TEXT") ? 512 : 160);
            if (track.type.equals("MEDIA")) { track.value = media(track.value); if (track.value.isBlank()) throw new IllegalArgumentException("Media must be a local image or GIF filename"); }
            if (track.type.equals("SOUND") && !sound(track.value)) throw new IllegalArgumentException("Invalid sound filename or Minecraft ID");
            if (track.type.equals("PARTICLES") && !track.value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Invalid Minecraft particle ID");
            if (!track.mode.equals("WORLD")) track.mode = "HUD";
            // The start stays at least 0.05 s before the sequence ends; in a 6 s sequence, a start
            // of 10 becomes 5.95 and the duration is then held at 0.05.
            track.startSeconds = range(track.startSeconds, 0, Math.max(0,durationSeconds - .05), 0);
            // The track must end by the end of the sequence; a start of 2 in 6 seconds allows at
            // most 4.
            track.durationSeconds = range(track.durationSeconds, .05, durationSeconds - track.startSeconds, Math.min(6, durationSeconds - track.startSeconds));
            if (track.keys == null) track.keys = new ArrayList<>();
            if (track.keys.size() > MAX_KEYS) throw new IllegalArgumentException("Maximum " + MAX_KEYS + " keyframes per track");
            // Copying into an ArrayList keeps the later add and sort working even if an immutable
            // list was supplied.
            track.keys = new ArrayList<>(track.keys);
            // A track with no keys gets one default key, so pose always has one to read.
            if (track.keys.isEmpty()) track.keys.add(new Keyframe());
            // HUD positions are clamped to -1..2 and WORLD positions to -16..16, and any unknown
            // easing becomes SMOOTH.
            for (Keyframe key : track.keys) { if (key == null) throw new IllegalArgumentException("Empty keyframe"); key.timeSeconds = range(key.timeSeconds,0,track.durationSeconds,0); key.x = range(key.x,track.mode.equals("HUD")?-1:-16,track.mode.equals("HUD")?2:16,.5); key.y=range(key.y,track.mode.equals("HUD")?-1:-16,track.mode.equals("HUD")?2:16,.5); key.z=range(key.z,.3,32,3); key.scale=range(key.scale,.05,10,1); key.opacity=range(key.opacity,0,1,1); key.rotation=range(key.rotation,-3600,3600,0); if(!List.of("LINEAR","SMOOTH","STEP","EASE_IN","EASE_OUT").contains(key.easing)) key.easing="SMOOTH"; }
            // pose scans keys in order and needs them sorted by time.
            track.keys.sort(Comparator.comparingDouble(k -> k.timeSeconds));
            // Keyframes at (almost) the same time collapse to the later one
            List<Keyframe> unique = new ArrayList<>();
            // The sort is stable, so "later" means later in the list as given; each key is
            // compared with the last one kept, so a chain of close keys collapses to one.
            for (Keyframe key : track.keys) { if (!unique.isEmpty() && Math.abs(unique.get(unique.size()-1).timeSeconds-key.timeSeconds) < .0001) unique.remove(unique.size()-1); unique.add(key); }
            track.keys = unique;
        }
    }

    /**
     * Disabled and MANUAL sequences never match. COMMAND compares the trimmed text to the command,
     * ignoring case. Any other trigger matches the message priority's name or a ChatEventKind
     * match.
     */
    boolean matches(ChatMessage message) { return enabled && !trigger.equals("MANUAL") && (trigger.equals("COMMAND") ? message.text().trim().equalsIgnoreCase(command) : trigger.equals(message.priority().name()) || ChatEventKind.matchesTrigger(trigger, message)); }

    /**
     * Before the first key and after the last, the edge key is held. Otherwise the first key at or
     * after the time is found and blended from the previous key using that previous key's easing.
     * For SMOOTH keys 0 to 1 s at time 0.25, f = 0.0625 * 2.5 = 0.15625. STEP jumps only when f
     * reaches exactly 1.
     */
    static Pose pose(Track track,double time) {
        Keyframe first=track.keys.isEmpty()?new Keyframe():track.keys.get(0); if(time<=first.timeSeconds) return pose(first); Keyframe last=first;
        for(int i=1;i<track.keys.size();i++){ Keyframe next=track.keys.get(i); if(time<=next.timeSeconds){ double f=range((time-last.timeSeconds)/Math.max(.000001,next.timeSeconds-last.timeSeconds),0,1,0); f=switch(last.easing){case "STEP"->f>=1?1:0;case "SMOOTH"->f*f*(3-2*f);case "EASE_IN"->f*f;case "EASE_OUT"->1-(1-f)*(1-f);default->f;}; return new Pose(lerp(last.x,next.x,f),lerp(last.y,next.y,f),lerp(last.z,next.z,f),lerp(last.scale,next.scale,f),lerp(last.opacity,next.opacity,f),lerp(last.rotation,next.rotation,f)); } last=next; } return pose(last);
    }
    static Pose pose(Keyframe key){return new Pose(key.x,key.y,key.z,key.scale,key.opacity,key.rotation);}
    static double lerp(double a,double b,double f){return a+(b-a)*f;}
    /**
     * A non-finite value uses the fallback, which is clamped too; range(NaN, .3, 32, 3) gives 3.
     */
    static double range(double value,double low,double high,double fallback){return Double.isFinite(value)?Math.max(low,Math.min(high,value)):Math.max(low,Math.min(high,fallback));}
    /**
     * Drops control characters other than newline and every '§'. The limit counts code points, and
     * trimming happens after it, so the result can be shorter.
     */
    static String clean(String value,int length){if(value==null)return "";StringBuilder clean=new StringBuilder();value.codePoints().filter(c->!Character.isISOControl(c)||c=='\n').filter(c->c!='§').limit(length).forEach(clean::appendCodePoint);return clean.toString().trim();}
    static String identifier(String value){return clean(value,64).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]","-");}
    /**
     * Strips a "local:" prefix and rejects separators, ".." and colons. It returns the file name
     * only when it has an image extension and MediaSource.localFile accepts it, otherwise "".
     */
    static String media(String value){String file=clean(value,160);if(file.startsWith("local:"))file=file.substring(6);if(file.isBlank()||file.equals(".")||file.contains("..")||file.contains("/")||file.contains("\\")||file.contains(":"))return "";return file.toLowerCase(Locale.ROOT).matches(".+\\.(png|gif|webp|jpg|jpeg)")&&MediaSource.localFile(file)?file:"";}
    /**
     * Accepts a namespaced id of the form "ns:path", or a bare file name ending in .wav, .mp3 or
     * .ogg with no path characters.
     */
    static boolean sound(String value){if(value==null||value.isBlank())return false;if(value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")&&!value.contains(".."))return true;return !value.contains("..")&&!value.contains("/")&&!value.contains("\\")&&!value.contains(":")&&value.toLowerCase(Locale.ROOT).matches(".+\\.(wav|mp3|ogg)");}
    StageTimeline copy(){return JSON.fromJson(JSON.toJson(this),StageTimeline.class);}
    /**
     * Builds a text track that fades in while growing, holds from 1 s to 5 s, then drifts up and
     * fades out by 6 s.
     */
    static StageTimeline example(){StageTimeline t=new StageTimeline();t.id="welcome";t.name="Welcome celebration";Track title=new Track();title.id="title";title.type="TEXT";title.value="Welcome, {user}!";title.durationSeconds=6;title.keys.add(new Keyframe(0,.5,.2,.5,0));title.keys.add(new Keyframe(1,.5,.3,1.5,1));title.keys.add(new Keyframe(5,.5,.3,1.5,1));title.keys.add(new Keyframe(6,.5,.15,1,0));t.tracks.add(title);t.validate();return t;}
}
