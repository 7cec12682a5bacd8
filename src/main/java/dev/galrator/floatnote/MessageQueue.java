/*
 * Buffers pending chat messages, at most 500, and hands them out by rank, where a higher
 * MessagePriority ordinal ranks higher. poll takes the highest rank, oldest first on ties. After
 * three non-NORMAL picks in a row it takes the first NORMAL message instead, or the oldest if
 * there is none; consecutiveImportant keeps that count across calls.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;

final class MessageQueue {
  private final List<ChatMessage> waiting = new ArrayList<>();
  private int consecutiveImportant;

  ChatMessage offer(ChatMessage message) {
    // Past 500 the oldest NORMAL message is evicted, else the oldest of all, and the evicted one
    // is returned.
    waiting.add(message); if (waiting.size() <= 500) return null;
    for (int i=0;i<waiting.size();i++) if (waiting.get(i).priority()==MessagePriority.NORMAL) return waiting.remove(i);
    return waiting.remove(0);
  }
  ChatMessage pollImportant() {
    int found=-1; for(int i=0;i<waiting.size();i++) if(waiting.get(i).priority()!=MessagePriority.NORMAL && (found<0||waiting.get(i).priority().ordinal()>waiting.get(found).priority().ordinal())) found=i;
    return found<0?null:waiting.remove(found);
  }
  ChatMessage poll() {
    if(waiting.isEmpty()) return null; int found=0;
    if(consecutiveImportant>=3) { for(int i=0;i<waiting.size();i++) if(waiting.get(i).priority()==MessagePriority.NORMAL){found=i;break;} }
    else for(int i=1;i<waiting.size();i++) if(waiting.get(i).priority().ordinal()>waiting.get(found).priority().ordinal())found=i;
    ChatMessage m=waiting.remove(found); consecutiveImportant=m.priority()==MessagePriority.NORMAL?0:consecutiveImportant+1; return m;
  }
  boolean hasImportant(){return waiting.stream().anyMatch(m->m.priority()!=MessagePriority.NORMAL);} int size(){return waiting.size();} void clear(){waiting.clear();consecutiveImportant=0;} void removeSimulated(){waiting.removeIf(ChatMessage::simulated);}
}
