/*
 * Holds panel layout settings saved as JSON through Gson: a global destination with default world
 * and HUD placement, plus per-key Placement overrides. clamp forces every value into range after
 * loading. placement returns an override or builds a staggered default from a panel index, and
 * follows reads a per-panel follow flag. Reading goes through FollowDefaultsAdapter, including
 * inside copy.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonAdapter(ExpansionOptions.FollowDefaultsAdapter.class)
final class ExpansionOptions {
    String destination="WORLD"; double width=2.8,distance=3.0,side=0,height=0.4,hudX=0.04,hudY=0.12,hudScale=1.0; int maxPanels=10; boolean follow=false; private int followDefaultsVersion=1;
    /**
     * Insertion order matters because clamp evicts the earliest entries first.
     */
    Map<String,Placement> panels=new LinkedHashMap<>();

    static final class Placement {String mode="WORLD";Boolean follow=null;double x=0.04,y=0.12,side=0,up=0.4,distance=3,scale=1;void clamp(){mode=List.of("WORLD","HUD","BOTH","OFF").contains(mode)?mode:"WORLD";x=range(x,0,0.95,.04);y=range(y,0,0.95,.12);side=range(side,-10,10,0);up=range(up,-5,8,.4);distance=range(distance,.5,20,3);scale=range(scale,.2,4,1);}}
    /**
     * Drops null keys, keys over 120 characters and null values, then trims the map to 64 entries;
     * a map of 70 entries loses its first 6.
     */
    void clamp(){destination=List.of("WORLD","HUD","BOTH","OFF").contains(destination)?destination:"WORLD";width=range(width,.5,8,2.8);distance=range(distance,.5,20,3);side=range(side,-10,10,0);height=range(height,-5,8,.4);hudX=range(hudX,0,.95,.04);hudY=range(hudY,0,.95,.12);hudScale=range(hudScale,.3,3,1);maxPanels=Math.max(1,Math.min(24,maxPanels));if(panels==null)panels=new LinkedHashMap<>();panels.entrySet().removeIf(e->e.getKey()==null||e.getKey().length()>120||e.getValue()==null);while(panels.size()>64)panels.remove(panels.keySet().iterator().next());panels.values().forEach(Placement::clamp);}

    /**
     * Defaults are built fresh and not stored, with HUD panels in two columns and world panels in
     * three. Index 4 gives x = min(.75, hudX), y = min(.78, hudY + .48), side unchanged and up =
     * height + 1.9.
     */
    Placement placement(String key,int index){Placement configured=panels.get(key);if(configured!=null)return configured;Placement p=new Placement();p.mode=destination;p.x=Math.min(.75,hudX+(index%2)*.38);p.y=Math.min(.78,hudY+(index/2)*.24);p.side=side+(index%3-1)*3;p.up=height+(index/3)*1.9;p.distance=distance;p.scale=1;return p;}
    boolean follows(String key,boolean fallback){Placement p=panels==null?null:panels.get(key);return p!=null&&p.follow!=null?p.follow:fallback;}
    /**
     * The JSON written here carries followDefaultsVersion, so the adapter leaves follow unchanged
     * on the way back.
     */
    ExpansionOptions copy(){return new Gson().fromJson(new Gson().toJson(this),ExpansionOptions.class);}
    /**
     * For example, range(NaN,.5,8,2.8) is 2.8 and range(12,.5,8,2.8) is 8.
     */
    static double range(double n,double min,double max,double fallback){return Double.isFinite(n)?Math.max(min,Math.min(max,n)):fallback;}

    // Configs saved without a followDefaultsVersion marker get follow reset to false
    static final class FollowDefaultsAdapter implements TypeAdapterFactory {
        @Override public <T> TypeAdapter<T> create(Gson gson,TypeToken<T> type){
            if(type.getRawType()!=ExpansionOptions.class)return null;
            // The delegate skips this factory, which avoids recursion. The raw tree is read first
            // so the marker can be inspected.
            TypeAdapter<T> delegate=gson.getDelegateAdapter(this,type);TypeAdapter<JsonElement> elementAdapter=gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>(){
                @Override public void write(JsonWriter out,T value)throws IOException{delegate.write(out,value);}
                // A missing or unreadable marker counts as 0. An old {"follow":true} therefore
                // loads with follow false and version 1, and the next save carries the marker.
                @Override public T read(JsonReader in)throws IOException{JsonElement document=elementAdapter.read(in);T value=delegate.fromJsonTree(document);if(value instanceof ExpansionOptions options){int version=0;if(document.isJsonObject()){JsonElement marker=document.getAsJsonObject().get("followDefaultsVersion");try{if(marker!=null&&!marker.isJsonNull())version=marker.getAsInt();}catch(RuntimeException ignored){}}if(version<1)options.follow=false;options.followDefaultsVersion=Math.max(1,version);}return value;}
            }.nullSafe();
        }
    }
}
