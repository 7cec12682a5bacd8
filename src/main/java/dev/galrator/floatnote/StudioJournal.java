package dev.galrator.floatnote;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bounded log of recent chat events and moderation decisions, newest first.
 * Muted users and filtered words are logged without the message text.
 */
final class StudioJournal {
    private final ArrayDeque<String> lines=new ArrayDeque<>();

    synchronized void add(ChatMessage message,String outcome){
        // Muted and filtered outcomes log only platform and outcome, never the user or text.
        if("Usuario silenciado".equals(outcome)||"Palabra filtrada".equals(outcome)){
            // Holds at most 100 lines. The oldest is dropped first.
            if(lines.size()>=100)lines.removeFirst();
            lines.addLast((message==null?"":message.platform().label+" — ")+UiText.tr(outcome));
            return;
        }
        String prefix=message==null?"":message.platform().label+" / "+message.user()+": "+ChatMessage.clean(message.text(),100)+" — ";
        if(lines.size()>=100)lines.removeFirst();
        lines.addLast(prefix+UiText.tr(outcome));
    }
    synchronized List<String> lines(){
        // Stored oldest-first, returned newest-first.
        List<String> copy=new ArrayList<>(lines); Collections.reverse(copy); return copy;
    }
}
