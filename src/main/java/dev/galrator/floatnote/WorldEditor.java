/*
 * Runs one editing session over named poses. begin copies the given map into an original and a
 * draft, and the edit methods change the draft. commit ends the session and returns the draft;
 * cancel ends it and returns the original. Each undoable edit first calls checkpoint, which pushes
 * a snapshot of the draft and of the follow-edit set. undo and redo swap whole snapshots between
 * two stacks.
 */
package dev.galrator.floatnote;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class WorldEditor {
    /**
     * MAX_ITEMS caps every snapshot, so a session holds at most 256 poses; MAX_UNDO caps the undo
     * stack, and the oldest state is dropped first.
     */
    static final int MAX_ITEMS = 256; private static final int MAX_UNDO = 80;
    enum Axis { X, Y, Z }

    record Pose(double x,double y,double z,double yaw,double pitch,double scale,boolean viewLocked) {
        /**
         * Every derived pose passes through here. Non-finite coordinates become 0 and the rest
         * clamp to ±3.0E7. Yaw is wrapped into (-π, π], or becomes 0 if non-finite. Pitch clamps
         * to ±π/2. Scale clamps to 0.1..8, or becomes 1 if non-finite, so resize(100) on scale 1
         * yields 8.
         */
        Pose { x=finite(x,-3.0E7,3.0E7,0); y=finite(y,-3.0E7,3.0E7,0); z=finite(z,-3.0E7,3.0E7,0);
            yaw=Double.isFinite(yaw)?wrap(yaw):0; pitch=finite(pitch,-Math.PI/2,Math.PI/2,0); scale=finite(scale,.1,8,1); }
        Pose translate(double dx,double dy,double dz){return new Pose(x+dx,y+dy,z+dz,yaw,pitch,scale,viewLocked);}
        Pose rotate(double dyaw,double dpitch){return new Pose(x,y,z,yaw+dyaw,pitch+dpitch,scale,viewLocked);}
        Pose resize(double factor){return new Pose(x,y,z,yaw,pitch,scale*factor,viewLocked);}
        Pose withFollow(boolean follow){return new Pose(x,y,z,yaw,pitch,scale,follow);}
        /**
         * Rounds each coordinate to the nearest multiple of s with Math.rint: x 0.37 with s 0.25
         * gives 1.48, rint 1, so 0.25. A non-positive or non-finite step returns the pose
         * unchanged.
         */
        Pose snap(double s){return !Double.isFinite(s)||s<=0?this:new Pose(Math.rint(x/s)*s,Math.rint(y/s)*s,Math.rint(z/s)*s,yaw,pitch,scale,viewLocked);}
        Pose interpolate(Pose to,double progress){
            // Progress is clamped to 0..1 and eased with smoothstep, so 0.25 becomes 0.15625 while
            // 0.5 stays 0.5.
            double t=finite(progress,0,1,0); t=t*t*(3-2*t);
            // Yaw turns along the shorter arc because the difference is wrapped first. The follow
            // flag switches only once progress reaches 1.
            return new Pose(x+(to.x-x)*t,y+(to.y-y)*t,z+(to.z-z)*t,yaw+wrap(to.yaw-yaw)*t,pitch+(to.pitch-pitch)*t,scale+(to.scale-scale)*t,t>=1?to.viewLocked:viewLocked);
        }
        /** Stores a pose relative to the captured player, not an absolute world coordinate. */
        static Pose relative(double x,double y,double z,double yaw,double pitch,double scale,boolean lock,double px,double py,double pz,double playerYaw){
            // Rotates the horizontal offset by the player's yaw, so the stored x and z stay
            // attached to the player's facing; y is a plain height difference.
            double dx=x-px,dz=z-pz,cos=Math.cos(playerYaw),sin=Math.sin(playerYaw);
            return new Pose(cos*dx-sin*dz,y-py,sin*dx+cos*dz,yaw-playerYaw,pitch,scale,lock);
        }
        Pose world(double px,double py,double pz,double playerYaw){
            double cos=Math.cos(playerYaw),sin=Math.sin(playerYaw);
            // Applies the transposed rotation of relative, so for the same player position and yaw
            // it undoes relative, up to the constructor's clamping.
            return new Pose(px+cos*x+sin*z,py+y,pz-sin*x+cos*z,yaw+playerYaw,pitch,scale,viewLocked);
        }
        double[] worldPosition(double px,double py,double pz,double playerYaw){
            double cos=Math.cos(playerYaw),sin=Math.sin(playerYaw);
            return new double[]{px+cos*x+sin*z,py+y,pz-sin*x+cos*z};
        }
        private static double finite(double n,double min,double max,double fallback){return Double.isFinite(n)?Math.max(min,Math.min(max,n)):fallback;}
        static double wrap(double a){return Math.atan2(Math.sin(a),Math.cos(a));}
    }
    /** Offset of a pose relative to the viewer's horizontal look direction; null when looking straight up or down. */
    record ViewOffset(double side,double up,double distance){}
    static ViewOffset viewOffset(Pose pose,double px,double py,double pz,double dx,double dy,double dz){
        double horizontal=dx*dx+dz*dz; if(horizontal<1.0E-8)return null;
        // Distance is the projection parameter along the look direction, in multiples of its
        // squared horizontal length. Side is the signed perpendicular horizontal distance, and up
        // is the height above the look ray at that distance. Looking along +x with the pose 3
        // ahead and 2 along +z gives distance 3 and side 2.
        double rx=pose.x-px,rz=pose.z-pz,distance=(rx*dx+rz*dz)/horizontal;
        double side=(-rx*dz+rz*dx)/Math.sqrt(horizontal);
        return new ViewOffset(side,pose.y-py-dy*distance,distance);
    }

    private Map<String,Pose> original=Map.of();
    private LinkedHashMap<String,Pose> draft=new LinkedHashMap<>();
    private record State(Map<String,Pose> poses,Set<String> followEdits){}
    private final Deque<State> undo=new ArrayDeque<>(),redo=new ArrayDeque<>();
    private final Set<String> followEdits=new LinkedHashSet<>();
    private String selected="";
    private boolean active;
    private boolean grid=true;
    private double gridStep=.25;

    void begin(Map<String,Pose> poses){
        if(active)return; original=snapshot(poses); draft=new LinkedHashMap<>(original);
        undo.clear(); redo.clear(); followEdits.clear(); active=true; selected=draft.isEmpty()?"":draft.keySet().iterator().next();
    }
    boolean active(){return active;}
    boolean grid(){return grid;}
    double gridStep(){return gridStep;}
    void setGrid(boolean enabled){this.grid=enabled;}
    void toggleGrid(){this.grid=!grid;}
    void setGridStep(double value){this.gridStep=Math.max(.05,Math.min(2,Double.isFinite(value)?value:.25));}
    String selected(){return selected;} Pose selectedPose(){return draft.get(selected);}
    List<String> ids(){return List.copyOf(draft.keySet());} void select(String id){if(draft.containsKey(id))selected=id;}
    /**
     * indexOf returns -1 for an unknown selection, so cycle(1) then lands on the first id;
     * floorMod wraps past either end.
     */
    void cycle(int direction){List<String> ids=ids(); if(ids.isEmpty())return; selected=ids.get(Math.floorMod(ids.indexOf(selected)+direction,ids.size()));}
    Map<String,Pose> preview(){return snapshot(draft);}
    Set<String> followEdits(){return Set.copyOf(followEdits);}
    private State state(){return new State(snapshot(draft),followEdits());}
    private void restore(State state){draft=new LinkedHashMap<>(state.poses); followEdits.clear(); followEdits.addAll(state.followEdits); fixSelection();}
    /**
     * A state is pushed only if it differs from the newest undo entry, so repeated checkpoints
     * without edits add one state. Every call still discards the redo branch.
     */
    void checkpoint(){if(!active)return; State state=state(); if(undo.isEmpty()||!undo.peekLast().equals(state))undo.addLast(state); while(undo.size()>MAX_UNDO)undo.removeFirst(); redo.clear();}
    /**
     * Changes the draft without a checkpoint, so a run of previews can only be undone back to the
     * last checkpoint as a whole.
     */
    void preview(String id,Pose pose){if(!active||pose==null||!validId(id)||!draft.containsKey(id))return; draft.put(id,pose); selected=id;}
    void previewGeometry(String id,Pose pose){Pose previous=draft.get(id); if(previous!=null&&pose!=null)preview(id,pose.withFollow(previous.viewLocked));}
    void replace(Map<String,Pose> poses){if(!active)return; checkpoint(); draft=new LinkedHashMap<>(snapshot(poses)); followEdits.retainAll(draft.keySet()); fixSelection();}
    void transform(Pose pose){if(!active||selectedPose()==null||pose==null||pose.equals(selectedPose()))return; checkpoint(); draft.put(selected,pose);}
    /**
     * Snapping applies to the moved result, so with the grid on a small nudge can round back to
     * the same pose. x 0 moved by 0.1 with step 0.25 rounds to 0, and transform then drops it.
     */
    void translate(double dx,double dy,double dz){Pose pose=selectedPose(); if(pose==null)return; Pose next=pose.translate(dx,dy,dz); transform(grid?next.snap(gridStep):next);}
    void rotate(double dyaw,double dpitch){Pose pose=selectedPose(); if(pose!=null)transform(pose.rotate(dyaw,dpitch));} void scale(double factor){Pose pose=selectedPose(); if(pose!=null)transform(pose.resize(factor));}
    /**
     * Returns early only when the flag already matches and was already set explicitly. The first
     * explicit follow is therefore recorded even if the flag does not change.
     */
    void follow(boolean enabled){Pose pose=selectedPose(); if(!active||pose==null||pose.viewLocked==enabled&&followEdits.contains(selected))return; checkpoint(); draft.put(selected,pose.withFollow(enabled)); followEdits.add(selected);}
    void bring(double x,double y,double z,double yaw,double pitch){Pose pose=selectedPose(); if(pose!=null)transform(new Pose(x,y,z,yaw,pitch,pose.scale,pose.viewLocked));}
    void snap(){Pose pose=selectedPose(); if(pose!=null)transform(pose.snap(gridStep));}
    void align(Axis axis,Iterable<String> ids){Pose target=selectedPose(); if(!active||target==null)return; checkpoint(); for(String id:ids){Pose p=draft.get(id); if(p==null)continue; draft.put(id,new Pose(axis==Axis.X?target.x:p.x,axis==Axis.Y?target.y:p.y,axis==Axis.Z?target.z:p.z,p.yaw,p.pitch,p.scale,p.viewLocked));}}
    boolean undo(){if(!active||undo.isEmpty())return false; redo.addLast(state()); restore(undo.removeLast()); return true;}
    boolean redo(){if(!active||redo.isEmpty())return false; undo.addLast(state()); restore(redo.removeLast()); return true;}
    boolean canUndo(){return !undo.isEmpty();} boolean canRedo(){return !redo.isEmpty();}
    /**
     * cancel captures original before end replaces it with an empty map; neither method clears the
     * draft or the selection.
     */
    Map<String,Pose> commit(){Map<String,Pose> result=preview(); end(); return result;} Map<String,Pose> cancel(){Map<String,Pose> result=original; end(); return result;}
    private void end(){active=false; undo.clear(); redo.clear(); followEdits.clear(); original=Map.of();}
    private void fixSelection(){if(!draft.containsKey(selected))selected=draft.isEmpty()?"":draft.keySet().iterator().next();}
    static boolean validId(String id){return id!=null&&!id.isBlank()&&id.length()<=240&&id.chars().noneMatch(Character::isISOControl);}
    /**
     * Copies entries in iteration order, skipping invalid ids and null poses, and stops at
     * MAX_ITEMS; the result cannot be modified.
     */
    static Map<String,Pose> snapshot(Map<String,Pose> input){LinkedHashMap<String,Pose> copy=new LinkedHashMap<>(); if(input!=null)for(var e:input.entrySet()){if(copy.size()>=MAX_ITEMS)break; if(validId(e.getKey())&&e.getValue()!=null)copy.put(e.getKey(),e.getValue());} return Collections.unmodifiableMap(copy);}
}
