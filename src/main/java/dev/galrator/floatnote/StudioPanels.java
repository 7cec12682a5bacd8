/*
 * Turns StudioCommunity snapshots into display panels made of text rows, each row with an optional
 * bar fraction and each panel with a default placement from CommunityOptions. User placements
 * stored in ExpansionOptions under the same panel key are then laid over those defaults. Channel
 * feeds become panels keyed "channel:" plus the feed key and are stacked downward from the
 * collaboration placement. Width and placement lookups by key, and a plain-text renderer, serve
 * callers that lay out or draw these panels.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Builds the community panels and resolves where each one is placed. */
final class StudioPanels {
    /**
     * A fraction of -1 marks a row drawn without a bar.
     */
    record Row(String text,double fraction){}
    record Panel(String key,String title,List<Row> rows,String source,int color,
                         CommunityOptions.Placement place,double bounce){}

    /** Collects the community panels with any configured placement overrides applied. */
    static List<Panel> collect(ModConfig config,long now){
        return applyOverrides(collect(config.community,now),config.expansion);
    }

    static List<Panel> applyOverrides(List<Panel> defaults,ExpansionOptions options){
        List<Panel> overridden=new ArrayList<>(defaults.size());
        for(Panel panel:defaults){
            CommunityOptions.Placement defaultPlace=panel.place();
            // Copies the default so that overrides never change the shared CommunityOptions
            // placement.
            CommunityOptions.Placement base=new CommunityOptions.Placement(defaultPlace.x,defaultPlace.y,defaultPlace.width,defaultPlace.side,defaultPlace.up);
            base.mode=defaultPlace.mode; base.scale=defaultPlace.scale; base.distance=defaultPlace.distance;
            ExpansionOptions.Placement custom=options.panels.get(panel.key());
            if(custom!=null){
                // Every field but width is replaced, so width always comes from the default.
                base.mode=custom.mode; base.x=custom.x; base.y=custom.y;
                base.side=custom.side; base.up=custom.up; base.distance=custom.distance; base.scale=custom.scale;
            }
            overridden.add(new Panel(panel.key(),panel.title(),panel.rows(),panel.source(),panel.color(),base,panel.bounce()));
        }
        return List.copyOf(overridden);
    }

    static boolean communityKey(String key){
        return key!=null&&(Set.of("poll","reactions","mascot","memories").contains(key)||key.startsWith("channel:"));
    }

    /**
     * Unknown keys give 0, and all channel keys share the collaboration width.
     */
    static int width(CommunityOptions options,String key){
        if(!communityKey(key))return 0;
        return switch(key){
            case "poll"->options.poll.width;
            case "reactions"->options.reaction.width;
            case "mascot"->options.mascot.width;
            case "memories"->options.memory.width;
            default->options.collaboration.width;
        };
    }

    static ExpansionOptions.Placement placement(ModConfig config,String key,long now){
        if(!communityKey(key))return null;
        ExpansionOptions.Placement custom=config.expansion.panels.get(key);
        // A stored custom placement is returned as is, not as a copy.
        if(custom!=null)return custom;
        // Channel panels are collected again to find their stacked position; this reads the poll
        // at now, which can mark it closed.
        return defaultPlacement(config.community,key,key.startsWith("channel:")?collect(config.community,now):List.of());
    }

    static ExpansionOptions.Placement defaultPlacement(
            CommunityOptions options,String key,List<Panel> activeDefaults){
        if(!communityKey(key))return null;
        CommunityOptions.Placement source=switch(key){
            case "poll"->options.poll;
            case "reactions"->options.reaction;
            case "mascot"->options.mascot;
            case "memories"->options.memory;
            default->null;
        };
        if(source==null){
            // A channel that is not currently shown falls back to the base collaboration
            // placement.
            source=activeDefaults.stream().filter(panel->panel.key().equals(key))
                    .findFirst().map(Panel::place).orElse(options.collaboration);
        }
        return placement(source);
    }

    static ExpansionOptions.Placement placement(CommunityOptions.Placement source){
        ExpansionOptions.Placement result=new ExpansionOptions.Placement();
        result.mode=source.mode; result.x=source.x; result.y=source.y; result.side=source.side;
        result.up=source.up; result.distance=source.distance; result.scale=source.scale;
        return result;
    }

    static List<Panel> collect(CommunityOptions options,long now){
        StudioCommunity community=StudioCommunity.instance(); List<Panel> panels=new ArrayList<>();
        StudioCommunity.PollView poll=community.poll(now);
        if(poll!=null){
            List<Row> rows=new ArrayList<>(); int i=1;
            for(StudioCommunity.PollChoice c:poll.choices())
                rows.add(new Row((i++)+". "+c.label()+" · "+c.votes()+" ("+Math.round(c.fraction()*100)+"%)",c.fraction()));
            rows.add(new Row(poll.closed()?UiText.tr("Votación finalizada"):
                            "!vote 1 · "+Math.max(0,(poll.endsAt()-now)/1_000)+"s",-1));
            panels.add(new Panel("poll",poll.question(),rows,"",0xff62d5ff,options.poll,0));
        }
        List<StudioCommunity.Reaction> reactions=community.reactions(now,options);
        if(!reactions.isEmpty())panels.add(new Panel("reactions",UiText.tr("Reacciones"),
                reactions.stream().map(reaction->new Row(reaction.symbol()+" × "+reaction.count(),-1)).toList(),
                "",0xffffb86c,options.reaction,0));
        StudioCommunity.Mascot mascot=community.mascot(now,options);
        if(mascot!=null)panels.add(new Panel("mascot",UiText.tr("Mascota"),
                List.of(new Row(mascot.mood().equals("DONATION")?"[ $  $ ]":
                        mascot.mood().equals("HAPPY")?"[ ^  ^ ]":"[ o  o ]",-1),
                        new Row(mascot.mood().equals("IDLE")?"  /___\\  ":"  \\o/  ",-1)),
                mascot.source(),0xffb79dff,options.mascot,
                Math.sin(now/350.0)*.07*(1+mascot.energy())));
        List<StudioCommunity.Memory> memories=community.memories();
        // Shows the newest memoryRows memories, oldest first.
        if(options.memoriesVisible&&!memories.isEmpty())panels.add(new Panel("memories",UiText.tr("Muro de recuerdos"),
                memories.subList(Math.max(0,memories.size()-options.memoryRows),memories.size()).stream()
                        .map(memory->row(memory.entry(),false)).toList(),
                "",0xffffd782,options.memory,0));
        // Each channel panel moves down 0.20 in y, capped at 0.9, and 1.5 in side: with y 0.3 the
        // third panel gets 0.7 and side plus 3.
        int stack=0;
        for(StudioCommunity.ChannelPanel channel:community.channels(options)){
            CommunityOptions.Placement place=new CommunityOptions.Placement(
                    options.collaboration.x,Math.min(.9,options.collaboration.y+stack*.20),
                    options.collaboration.width,options.collaboration.side+stack*1.5,options.collaboration.up);
            place.mode=options.collaboration.mode; place.scale=options.collaboration.scale;
            place.distance=options.collaboration.distance;
            // The combined feed has a null platform, so its key is "channel:all" and its rows are
            // prefixed with platform and channel.
            panels.add(new Panel("channel:"+channel.key(),channel.platform()==null?
                    UiText.tr("Todos los canales"):channel.platform().label+" · "+channel.channel(),
                    channel.entries().stream().map(entry->row(entry,channel.platform()==null)).toList(),
                    "",channel.color(),place,0));
            stack++;
        }
        return panels;
    }

    private static Row row(ChatHistory.Entry entry,boolean prefix){
        return new Row((prefix?"["+entry.platform().label+" / "+entry.channel()+"] ":"")+
                entry.user()+": "+entry.text(),-1);
    }

    /** Renders the panel rows as text, with a 20-character bar under each row that has a fraction. */
    static String body(Panel panel){
        StringBuilder out=new StringBuilder();
        for(Row row:panel.rows()){
            out.append(row.text()).append('\n');
            // The bar is 20 characters long: fraction 0.75 gives 15 "|" followed by 5 "·".
            if(row.fraction()>=0)out.append("|".repeat((int)Math.round(20*row.fraction())))
                    .append("·".repeat(20-(int)Math.round(20*row.fraction()))).append('\n');
        }
        // strip drops the trailing newline.
        return out.toString().strip();
    }
}
