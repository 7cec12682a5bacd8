/*
 * Turns chat parts into a mixed list of text and image parts, keeping input order. Each text part
 * is split into runs of non-space and runs of space. A run found in the custom map becomes an
 * image; failing that, one found in the sevenTV map does. Otherwise, when unicode is on, the run
 * is cut into grapheme clusters and each emoji cluster becomes an image. Image parts pass through
 * unchanged.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class EmojiParts {
    /**
     * \X keeps multi-code-point emoji, such as joined sequences and flags, together as one
     * cluster.
     */
    private static final Pattern CLUSTER = Pattern.compile("\\X");

    static List<ChatPart> expand(List<ChatPart> parts,boolean unicode,Map<String,String> custom,Map<String,String> sevenTV){
        List<ChatPart> out=new ArrayList<>();
        for(ChatPart part:parts){
            if(part.isImage()){out.add(part);continue;}
            Matcher words=Pattern.compile("\\S+|\\s+").matcher(part.text());
            while(words.find()){
                String word=words.group(), local=custom.get(word), remote=sevenTV.get(word);
                if(local!=null){out.add(ChatPart.image(word,local,true));continue;}
                if(remote!=null){out.add(ChatPart.image(word,remote,false));continue;}
                if(!unicode){out.add(ChatPart.text(word));continue;}
                Matcher cluster=CLUSTER.matcher(word); StringBuilder text=new StringBuilder();
                while(cluster.find()){
                    String value=cluster.group();
                    // Pending text is flushed before each emoji image, so "hi😀!" yields "hi", an
                    // image, then "!".
                    if(isEmoji(value)){if(!text.isEmpty()){out.add(ChatPart.text(text.toString()));text.setLength(0);}out.add(ChatPart.image(value,url(value),false));}
                    else text.append(value);
                }
                if(!text.isEmpty())out.add(ChatPart.text(text.toString()));
            }
        }
        return out;
    }
    /**
     * A cluster counts as emoji when any of its code points falls in these ranges, so a digit
     * followed by the keycap mark qualifies.
     */
    static boolean isEmoji(String value){return value.codePoints().anyMatch(c->(c>=0x1F000&&c<=0x1FAFF)||(c>=0x2600&&c<=0x27BF)||c==0x00A9||c==0x00AE||c==0x203C||c==0x2049||c==0x20E3||c==0x2122||c==0x2139||c==0x231A||c==0x231B||c==0x2328||c==0x23CF||(c>=0x23E9&&c<=0x23FA)||c==0x24C2||c==0x25AA||c==0x25AB||c==0x25B6||c==0x25C0||(c>=0x25FB&&c<=0x25FE)||c==0x2934||c==0x2935||(c>=0x2B05&&c<=0x2B55)||c==0x3030||c==0x303D||c==0x3297||c==0x3299);}
    // Variation selectors are dropped from the file name unless the sequence uses zero-width joiners
    static String url(String sequence){boolean joined=sequence.indexOf(0x200D)>=0;String id=sequence.codePoints().filter(c->joined||c!=0xFE0F).mapToObj(Integer::toHexString).collect(Collectors.joining("-"));return "https://cdn.jsdelivr.net/gh/jdecked/twemoji@17.0.2/assets/72x72/"+id+".png";}
}
