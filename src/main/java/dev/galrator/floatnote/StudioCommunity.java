/*
 * Keeps one shared, in-memory state for a chat poll, reaction tallies, a timed mascot mood and
 * per-channel recent-message feeds, plus a list of saved chat entries persisted as JSON. Incoming
 * messages enter through accept or simulate, which both call ingest; ingest counts votes, records
 * reactions, sets the mood and appends to channel feeds. The read methods poll, reactions, mascot
 * and channels build snapshots for a given time. Nearly every non-private method is synchronized
 * on the instance, so the single instance from instance() can be shared across threads. Saved
 * entries are loaded once in the constructor, and every later change rewrites the whole file and
 * restores the previous list if writing fails.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Runtime state for the community panels: polls, reactions, mascot mood,
 * per-channel collaboration feeds and the persisted memory wall.
 */
final class StudioCommunity {
    /**
     * One pretty-printing Gson is used both to read and to write the memory file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * fraction is votes divided by the poll total, or 0 when nobody has voted.
     */
    record PollChoice(String label,int votes,double fraction) {}
    record PollView(String question,List<PollChoice> choices,int totalVotes,long endsAt,boolean closed) {}
    record Reaction(String symbol,int count,long expiresAt) {}
    record Mascot(String source,String mood,long until,double energy) {}
    record Memory(String id,long savedAt,ChatHistory.Entry entry) {}
    /**
     * The combined feed uses key "all" and a null platform.
     */
    record ChannelPanel(String key,Platform platform,String channel,int color,
                                List<ChatHistory.Entry> entries) {}
    private record ReactionEvent(String symbol,long at) {}
    private record Channel(Platform platform,String name,ArrayDeque<ChatHistory.Entry> entries) {}
    /**
     * JSON shape of the memory file: a version number plus the entry list.
     */
    private static final class Wall {
        int version=1; List<Memory> entries=new ArrayList<>();
    }

    private static final int MAX_MEMORIES=500;
    /**
     * Once this many identities have voted, every further vote is rejected.
     */
    private static final int MAX_VOTERS=100_000;
    private static final int MAX_IDENTITIES=5_000;
    private final List<Memory> saved=new ArrayList<>();
    private final Path memoryFile;
    /**
     * Insertion order doubles as recency: ingest removes and re-puts a channel so the last key is
     * the most active, and eviction drops the first key.
     */
    private final LinkedHashMap<String,Channel> channels=new LinkedHashMap<>();
    private final ArrayDeque<ReactionEvent> reactionEvents=new ArrayDeque<>();
    private final LinkedHashMap<String,Long> lastReaction=new LinkedHashMap<>();
    private final Set<String> voters=new HashSet<>();
    private String pollQuestion="", mood="IDLE", error="";
    private List<String> pollLabels=List.of();
    private int[] votes=new int[0];
    /**
     * reactionSecond starts at Long.MIN_VALUE, so the first reaction always resets the per-second
     * counter.
     */
    private long pollEnds,moodUntil,memoryRevision,reactionSecond=Long.MIN_VALUE;
    private int reactionThisSecond; private boolean pollClosed;

    /**
     * The holder class is initialized on the first instance() call, and the JVM runs that
     * initialization only once.
     */
    private static final class Holder {static final StudioCommunity INSTANCE=
            new StudioCommunity(ConfigPaths.configDir().resolve("floatnote-memories.json"));}
    static StudioCommunity instance(){return Holder.INSTANCE;}
    /**
     * A failed load does not throw; it only sets error.
     */
    StudioCommunity(Path memoryFile){this.memoryFile=memoryFile; load();}

    synchronized boolean startPoll(String question,List<String> labels,int seconds,long now){
        String q=ChatMessage.clean(question,200);
        List<String> opts=labels==null?List.<String>of():labels.stream().filter(Objects::nonNull)
                .map(value->ChatMessage.clean(value,80)).filter(value->!value.isBlank()).limit(8).toList();
        // Rejects fewer than two options or labels that repeat ignoring case, so "Yes" and "yes"
        // make the call return false.
        if(q.isBlank()||opts.size()<2||opts.stream().map(v->v.toLowerCase(Locale.ROOT)).distinct().count()!=opts.size())return false;
        pollQuestion=q; pollLabels=opts; votes=new int[opts.size()]; voters.clear();
        // Duration is clamped to 10..3600 seconds: 5 gives 10,000 ms and 7200 gives 3,600,000 ms.
        pollEnds=now+Math.max(10,Math.min(3600,seconds))*1000L; pollClosed=false; return true;
    }
    synchronized void closePoll(){pollClosed=true;}
    /**
     * pollEnds and pollClosed are left as they are; poll() still returns null because the question
     * is blank.
     */
    synchronized void clearPoll(){pollQuestion=""; pollLabels=List.of(); votes=new int[0]; voters.clear();}

    synchronized PollView poll(long now){
        if(pollQuestion.isBlank())return null;
        // Expiry is applied lazily on read and stays set. Votes {3,1} give total 4 and fractions
        // 0.75 and 0.25.
        if(now>=pollEnds)pollClosed=true; int total=Arrays.stream(votes).sum();
        List<PollChoice> converted=new ArrayList<>();
        for(int i=0;i<votes.length;i++)
            converted.add(new PollChoice(pollLabels.get(i),votes[i],total==0?0:(double)votes[i]/total));
        return new PollView(pollQuestion,List.copyOf(converted),total,pollEnds,pollClosed);
    }

    /** Processes a live message against all enabled community features. */
    synchronized boolean accept(ChatMessage message,long now,CommunityOptions options){
        return ingest(message,now,options,false);
    }

    /** Same as {@link #accept}, but also lets simulated messages through. */
    synchronized boolean simulate(ChatMessage message,long now,CommunityOptions options){
        return ingest(message,now,options,true);
    }

    private boolean ingest(ChatMessage message,long now,CommunityOptions options,boolean allowSimulated){
        // && binds tighter than ||, so a simulated message is rejected only when allowSimulated is
        // false.
        if(message==null||message.simulated()&&!allowSimulated||options==null)return false;
        // Votes are counted whatever the feature flags in options say.
        boolean voted=acceptVote(message,now);
        if(options.reactionsEnabled)acceptReaction(message,now,options);
        // DONATION priority sets the DONATION mood and any other non-NORMAL priority sets HAPPY,
        // each lasting 5 seconds.
        if(options.mascotEnabled&&message.priority()!=MessagePriority.NORMAL){
            mood=message.priority()==MessagePriority.DONATION?"DONATION":"HAPPY"; moodUntil=now+5_000;
        }
        if(options.collaborationEnabled){
            // The channel name is stripped and lowercased, so "Foo " and "foo" share a feed, which
            // keeps the display name of the message that created it.
            String key=message.platform().name()+':'+normalized(message.channel());
            // Removing and then re-putting moves the channel to the end of the insertion order.
            Channel channel=channels.remove(key);
            if(channel==null)channel=new Channel(message.platform(),message.channel(),new ArrayDeque<>());
            channel.entries().addLast(entry(message,now)); while(channel.entries().size()>32)channel.entries().removeFirst();
            // Past 16 channels, the least recently active one is dropped.
            channels.put(key,channel); while(channels.size()>16)channels.remove(channels.keySet().iterator().next());
        }
        return voted;
    }

    /** Counts a vote from a live (non-simulated) message. */
    synchronized boolean vote(ChatMessage message,long now){
        return message!=null&&!message.simulated()&&acceptVote(message,now);
    }

    /** Records a "!vote N" command once per identity while the poll is open. */
    private boolean acceptVote(ChatMessage message,long now){
        // A poll past pollEnds rejects votes here even when poll() has not yet marked it closed.
        if(pollQuestion.isBlank()||pollClosed||now>=pollEnds||voters.size()>=MAX_VOTERS)return false;
        String text=message.text().trim();
        // The trimmed text must be exactly !vote or !voto in any case, whitespace, and a single
        // digit 1-8, so "!VOTE 3" matches and "!vote 10" does not.
        if(!text.matches("(?i)!(?:vote|voto)\\s+[1-8]"))return false;
        int choice=Character.digit(text.charAt(text.length()-1),10)-1;
        // The range check runs before voters.add, so an out-of-range attempt does not use up that
        // identity's one vote.
        if(choice<0||choice>=votes.length||!voters.add(identity(message)))return false;
        votes[choice]++; return true;
    }

    private void acceptReaction(ChatMessage message,long now,CommunityOptions options){
        pruneReactions(now,options); String user=identity(message);
        // Cooldown is in seconds and only users who matched before are recorded, so with a
        // cooldown of 2 a match 1,500 ms after the last one is ignored.
        Long last=lastReaction.get(user); if(last!=null&&now-last<options.reactionUserCooldown*1000.0)return;
        // A global cap per wall-clock second: now 12,345 falls in second 12.
        long second=now/1000; if(reactionSecond!=second){reactionSecond=second;reactionThisSecond=0;}
        if(reactionThisSecond>=options.reactionMaxPerSecond)return;
        String text=message.text().trim().toLowerCase(Locale.ROOT),matched=null;
        // Symbols come from a comma-separated list, and the first one that matches, in list order,
        // wins.
        for(String raw:options.reactionSymbols.split(",")){
            String symbol=raw.trim();
            if(symbol.isEmpty()||symbol.codePointCount(0,symbol.length())>24)continue;
            String normalized=symbol.toLowerCase(Locale.ROOT);
            boolean word=symbol.codePoints().allMatch(Character::isLetterOrDigit);
            // Symbols made only of letters or digits must equal a whole whitespace-separated word;
            // others match anywhere, so "gg" matches "gg wp" but not "eggs".
            if(word?Arrays.asList(text.split("\\s+")).contains(normalized):text.contains(normalized)){
                matched=symbol;
                break;
            }
        }
        if(matched==null)return;
        // Re-putting the user refreshes their place in the order, and the oldest identities are
        // evicted beyond MAX_IDENTITIES.
        lastReaction.remove(user); lastReaction.put(user,now); while(lastReaction.size()>MAX_IDENTITIES)lastReaction.remove(lastReaction.keySet().iterator().next());
        reactionThisSecond++; reactionEvents.addLast(new ReactionEvent(matched,now));
        while(reactionEvents.size()>3_600)reactionEvents.removeFirst();
    }

    private void pruneReactions(long now,CommunityOptions options){
        // Events at or before the floor are dropped: a 30-second window at now 100,000 drops
        // everything at 70,000 or earlier.
        long floor=now-options.reactionWindowSeconds*1_000L;
        while(!reactionEvents.isEmpty()&&reactionEvents.peekFirst().at()<=floor)reactionEvents.removeFirst();
    }

    synchronized List<Reaction> reactions(long now,CommunityOptions options){
        // Pruning runs even when reactions are disabled, so old events do not reappear when they
        // are enabled again.
        pruneReactions(now,options); if(!options.reactionsEnabled)return List.of();
        Map<String,Reaction> counts=new LinkedHashMap<>();
        // Events are in time order, so each symbol's expiresAt ends up as its latest event plus
        // the window.
        for(ReactionEvent event:reactionEvents){
            Reaction old=counts.get(event.symbol());
            counts.put(event.symbol(),new Reaction(event.symbol(),old==null?1:old.count()+1,
                    event.at()+options.reactionWindowSeconds*1_000L));
        }
        // The sort is stable, so symbols with equal counts keep their first-seen order.
        return counts.values().stream().sorted(Comparator.comparingInt(Reaction::count).reversed())
                .limit(options.reactionMaxSymbols).toList();
    }

    synchronized Mascot mascot(long now,CommunityOptions options){
        // Mood expiry is checked here against moodUntil rather than cleared when it runs out.
        if(!options.mascotEnabled)return null; String current=now<moodUntil?mood:"IDLE";
        String selected=switch(current){case "DONATION"->options.mascotDonationSource;case "HAPPY"->options.mascotHappySource;default->options.mascotSource;};
        if(selected.isBlank())selected=options.mascotSource;
        return new Mascot(selected,current,moodUntil,
                "IDLE".equals(current)?0.15:Math.max(0.15,Math.min(1,(moodUntil-now)/5_000.0)));
    }

    synchronized List<ChannelPanel> channels(CommunityOptions options){
        if(!options.collaborationEnabled)return List.of();
        // Combined mode merges all feeds by receivedAt and keeps only the newest channelRows.
        if(options.collaborationCombined){
            List<ChatHistory.Entry> all=channels.values().stream().flatMap(c->c.entries().stream())
                    .sorted(Comparator.comparingLong(ChatHistory.Entry::receivedAt)).toList();
            return all.isEmpty()?List.of():List.of(new ChannelPanel("all",null,"",0xff80d8c0,
                    List.copyOf(all.subList(Math.max(0,all.size()-options.channelRows),all.size()))));
        }
        List<Map.Entry<String,Channel>> latest=new ArrayList<>(channels.entrySet());
        // Reversed so the most recently active channels come first before the channelPanels limit.
        Collections.reverse(latest);
        return latest.stream().limit(options.channelPanels).map(item->{
            Channel value=item.getValue(); List<ChatHistory.Entry> entries=List.copyOf(value.entries());
            // floorMod keeps the hue non-negative for negative hash codes, and & binds before |,
            // so the colour is forced fully opaque.
            int hue=Math.floorMod(item.getKey().hashCode(),360); int color=0xff000000|Color.HSBtoRGB(hue/360f,.5f,.95f)&0x00ffffff;
            return new ChannelPanel(item.getKey(),value.platform(),value.name(),color,
                    List.copyOf(entries.subList(Math.max(0,entries.size()-options.channelRows),entries.size())));
        }).toList();
    }

    /**
     * Saved memories survive a session reset.
     */
    synchronized void resetSession(){clearPoll(); channels.clear(); reactionEvents.clear(); lastReaction.clear(); mood="IDLE"; moodUntil=0;}
    /** Platform, channel and user joined by NUL, so users are scoped per platform and channel. */
    static String identity(ChatMessage m){return m.platform().name()+'\0'+normalized(m.channel())+'\0'+normalized(m.user());}
    private static String normalized(String value){return value==null?"":value.strip().toLowerCase(Locale.ROOT);}

    private static ChatHistory.Entry entry(ChatMessage m,long now){
        return new ChatHistory.Entry(now,m.platform(),m.channel(),m.user(),m.text(),m.simulated(),
                m.priority(),m.parts(),m.eventKind());
    }
    /**
     * A duplicate of a saved entry returns true without writing or bumping the revision; savedAt
     * uses the wall clock, not a passed time.
     */
    synchronized boolean remember(ChatHistory.Entry entry){
        if(entry==null||entry.simulated()||saved.size()>=MAX_MEMORIES)return false;
        ChatHistory.Entry safe=entry(entry.message(),entry.receivedAt());
        if(saved.stream().anyMatch(existing->existing.entry().equals(safe)))return true;
        Memory memory=new Memory(UUID.randomUUID().toString(),System.currentTimeMillis(),safe);
        // If the write fails, the new memory is taken back out so the list matches the file.
        saved.add(memory); if(!save()){saved.remove(memory);return false;}
        memoryRevision++; return true;
    }
    /**
     * memoryRevision rises on each successful change, letting callers detect that the memories
     * changed.
     */
    synchronized List<Memory> memories(){return List.copyOf(saved);} synchronized long memoryRevision(){return memoryRevision;}
    synchronized String error(){return error;}
    synchronized boolean forget(String id){
        // An unknown id returns false without writing; on write failure the earlier list and order
        // are restored.
        List<Memory> old=List.copyOf(saved); if(!saved.removeIf(item->item.id().equals(id)))return false;
        if(!save()){saved.clear();saved.addAll(old);return false;} memoryRevision++; return true;
    }
    synchronized boolean clearMemories(){
        List<Memory> old=List.copyOf(saved); saved.clear(); if(!save()){saved.addAll(old);return false;} memoryRevision++; return true;
    }

    private void load(){
        if(!Files.isRegularFile(memoryFile))return;
        try{
            // Files over 8 MiB are refused, and error is set.
            if(Files.size(memoryFile)>8*1024*1024)throw new IOException("Memory wall is too large");
            Wall wall=GSON.fromJson(Files.readString(memoryFile,StandardCharsets.UTF_8),Wall.class);
            if(wall==null||wall.entries==null)return;
            for(Memory memory:wall.entries){
                if(saved.size()>=MAX_MEMORIES)break;
                // Skips null, id-less, simulated or platform-less entries; ids are cut to 64
                // characters and each entry is rebuilt through entry().
                if(memory!=null&&memory.id()!=null&&memory.entry()!=null&&!memory.entry().simulated()&&memory.entry().platform()!=null){
                    ChatMessage m=memory.entry().message();
                    saved.add(new Memory(ChatMessage.clean(memory.id(),64),memory.savedAt(),entry(m,memory.entry().receivedAt())));
                }
            }
        }catch(IOException|RuntimeException ignored){error="No se pudo leer el muro de recuerdos";}
    }
    private boolean save(){
        try{
            Wall wall=new Wall(); wall.entries.addAll(saved);
            byte[] data=GSON.toJson(wall).getBytes(StandardCharsets.UTF_8);
            if(data.length>8*1024*1024)throw new IOException("Memory wall is too large");
            Path target=memoryFile.toAbsolutePath(); Files.createDirectories(target.getParent());
            // The temp file is created in the target's directory and then moved over it,
            // atomically where supported and as a plain replace otherwise; finally removes the
            // temp file if the move did not happen.
            Path temp=Files.createTempFile(target.getParent(),"floatnote-memories-",".tmp");
            try{Files.write(temp,data);
                try{Files.move(temp,target,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}
                catch(AtomicMoveNotSupportedException ignored){Files.move(temp,target,StandardCopyOption.REPLACE_EXISTING);}
            }finally{Files.deleteIfExists(temp);} error=""; return true;
        }catch(IOException|RuntimeException ignored){error="No se pudo guardar el muro de recuerdos";return false;}
    }
}
