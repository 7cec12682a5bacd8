/*
 * Runs chat-driven live overlay features: per-viewer avatars, four timed mini-games (race, trivia,
 * boss, maze), a shared pixel canvas with undo and PNG export, and community missions whose
 * completion unlocks cosmetic rewards. Chat arrives through accept, which refreshes avatars,
 * counts mission events and dispatches commands behind a per-second global budget and per-user
 * cooldowns. Host actions arrive as JSON through action. tick expires avatars, promotes queued
 * ones, closes games whose time ran out and flushes pending saves; views calls tick and then
 * builds StageView panels. Every method callable from outside, except the constructor, is
 * synchronized on the instance.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galrator.floatnote.AdventureOptions.Mission;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Players, avatars, cooldowns and the running game live only in memory. Canvas, mission progress,
 * custom missions and removed mission ids are written to the state file.
 */
final class AdventureStudio {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Grid is indexed as MAZE[y].charAt(x), with '#' as wall. Players start at (1,1), the Player
     * defaults, and win on reaching (9,9), the open cell that gameView paints as the goal.
     */
    private static final String[] MAZE = {
            "###########", "#.........#", "#.#######.#", "#.#.....#.#",
            "#.#.###.#.#", "#.#.#...#.#", "#.#.#.###.#", "#.#.#.....#",
            "#.#.#####.#", "#.........#", "###########"
    };

    /**
     * joined is reset when an avatar moves from the waiting queue onto the stage, so its lifetime
     * counts from when it became visible. talked drives the speech bubble and the wave.
     */
    private static final class Avatar {
        final String id; final String name; final int color; String text; String style=""; long joined; long talked;
        Avatar(String id,String name,String text,long now){this.id=id;this.name=name;this.text=text;talked=joined=now;this.color=color(id);}
    }
    /**
     * Score means steps in race, 3 or 0 in trivia, hits in boss and successful moves in maze. x
     * and y matter only in the maze, and answered only in trivia.
     */
    private static final class Player {
        final String id; final String name; final int color; int score; int x=1; int y=1; boolean answered;
        Player(String id,String name){this.id=id;this.name=name;color=color(id);}
    }

    private final Path directory;
    private final Path stateFile;
    private AdventureOptions options = new AdventureOptions();
    /**
     * Visible avatars, capped at maxAvatars. Insertion order matters because trim and tick always
     * take the oldest entry first.
     */
    private final LinkedHashMap<String, Avatar> avatars = new LinkedHashMap<>();
    /**
     * FIFO queue of avatars waiting for a free stage slot, capped at avatarQueue.
     */
    private final LinkedHashMap<String, Avatar> waiting = new LinkedHashMap<>();
    private final LinkedHashMap<String, Player> players = new LinkedHashMap<>();
    /**
     * Maps "kind:identity" keys to the last time that action was allowed, capped at 8,192 entries.
     */
    private final LinkedHashMap<String, Long> cooldowns = new LinkedHashMap<>();
    /**
     * Count per mission id, never raised above that mission's target by advance.
     */
    private final Map<String, Integer> progress = new LinkedHashMap<>();
    /**
     * Custom missions replace a configured mission with the same id. removedMissions hides
     * configured ids.
     */
    private final Map<String, AdventureOptions.Mission> customMissions = new LinkedHashMap<>();
    private final Set<String> removedMissions = new LinkedHashSet<>();
    private final Set<String> unlocks = new LinkedHashSet<>();
    /**
     * Stack of whole-canvas copies, newest first, holding at most 64.
     */
    private final ArrayDeque<int[]> canvasUndo = new ArrayDeque<>();
    /**
     * Row-major ARGB pixels, where pixel (x,y) is canvas[y*canvasSize+x].
     */
    private int canvasSize = 16; private int[] canvas = new int[256];

    /**
     * An empty game means no game has been started. A closed game keeps its result on screen until
     * a new one starts.
     */
    private String game = ""; private String question = ""; private String result = "";
    private String lastStatus = ""; private List<String> answers = List.of();
    /**
     * correct is a 1-based index into answers.
     */
    private int correct = 1; private int finish = 12; private int bossMax = 100; private int bossHealth = 100;
    /**
     * dirtyAt is -1 when nothing is unsaved; otherwise it holds the time of the first unsaved
     * change.
     */
    private long endsAt; private long now; private long dirtyAt = -1; private long celebrationUntil;
    /**
     * rateSecond and rateCount form the fixed one-second window of globalBudget. demo suppresses
     * mission progress.
     */
    private long rateSecond = Long.MIN_VALUE; private int rateCount; private boolean closed; private boolean demo;

    AdventureStudio(Path storageDirectory) {
        directory = storageDirectory.toAbsolutePath().normalize();
        stateFile = directory.resolve("floatnote-adventure.json");
        Arrays.fill(canvas, 0xFF162335);
        // load runs after the default fill, so a missing file or a saved canvas of the wrong
        // length leaves the background color in place.
        load();
    }

    synchronized void configure(AdventureOptions settings) {
        // The settings are copied and clamped, so the caller's object is not kept and out-of-range
        // values are limited before use.
        options = settings == null ? new AdventureOptions() : settings.copy();
        options.clamp();
        // Resizing keeps the overlapping top-left block. Going from 16 to 8 keeps the first 8
        // columns of the first 8 rows; going from 16 to 32 puts the old image in the top-left
        // quarter.
        if (canvasSize != options.canvasSize) {
            int[] resized = new int[options.canvasSize * options.canvasSize];
            Arrays.fill(resized, 0xFF162335);
            for (int y = 0; y < Math.min(canvasSize, options.canvasSize); y++) {
                System.arraycopy(canvas, y * canvasSize, resized, y * options.canvasSize,
                        Math.min(canvasSize, options.canvasSize));
            }
            // Undo snapshots have the old length, so the stack is cleared.
            canvas = resized; canvasSize = options.canvasSize; canvasUndo.clear();
        }
        // Lowering a limit drops the oldest entries first.
        trim(avatars, options.maxAvatars); trim(waiting, options.avatarQueue); trim(players, options.maxPlayers);
        refreshUnlocks(false);
    }

    /**
     * Returns true when the message was taken as an overlay command, even if it was rejected, and
     * false for plain chat, disabled features or simulated messages.
     */
    synchronized boolean accept(ChatMessage message, long timestamp) {
        if (message == null || message.simulated()) return false;
        // A finished demo ends at the first real message after it closed, which turns mission
        // counting back on.
        now = timestamp; tick(timestamp); if (demo && closed) demo = false;
        // The identity joins platform, lowercased channel and lowercased user, so the same name on
        // two platforms counts as two people.
        String id = identity(message); String text = message.text().trim();
        if (options.avatarsEnabled) avatar(id, message.user(), text, timestamp);
        // Messages and donations share one 5-second window per user, so a burst of chat adds at
        // most one step to each.
        if (options.missionsEnabled && allow("message:" + id, 5_000, timestamp)) {
            advance("messages"); if (message.priority() == MessagePriority.DONATION) advance("donations");
        }
        String[] command = text.split("\\s+", 2);
        String verb = command[0].toLowerCase(Locale.ROOT); String value = command.length == 2 ? command[1].trim() : "";

        if (verb.equals("!avatar") && options.avatarsEnabled) {
            if (globalBudget(timestamp) && allow("avatar:" + id, 3_000, timestamp)) {
                String style = value.toUpperCase(Locale.ROOT);
                Avatar a = avatars.containsKey(id) ? avatars.get(id) : waiting.get(id);
                if (a != null && List.of("PIXEL", "ROBOT", "CREATURE").contains(style)) a.style = style;
                else lastStatus = "Usa !avatar pixel/robot/creature";
            }
            return true;
        }
        boolean gameCommand = Set.of("!join", "!run", "!answer", "!attack", "!move").contains(verb);
        boolean pixelCommand = verb.equals("!pixel");
        if ((gameCommand && options.gamesEnabled) || (pixelCommand && options.canvasEnabled)) {
            // The global budget is charged before any per-user cooldown check, so commands later
            // refused by a cooldown still use up a slot in this second.
            if (!globalBudget(timestamp)) { lastStatus = "Límite de participación alcanzado"; return true; }
            if (pixelCommand) {
                // The cooldown starts before pixel parses the arguments, so a malformed !pixel
                // also waits out canvasCooldownMillis.
                if (allow("pixel:" + id, options.canvasCooldownMillis, timestamp) && pixel(value)) {
                    advance("pixels"); advance("participation");
                }
                return true;
            }
            if (game.isBlank() || closed) { lastStatus = "No hay una partida activa"; return true; }
            // One cooldown key covers !join and every game verb, so joining also delays the first
            // move.
            if (!allow("game:" + id, options.userCooldownMillis, timestamp)) return true;
            if (verb.equals("!join")) { join(id, message.user()); return true; }
            // A verb for another game is swallowed with no status text.
            if ((game.equals("race") && !verb.equals("!run")) || (game.equals("trivia") && !verb.equals("!answer"))
                    || (game.equals("boss") && !verb.equals("!attack")) || (game.equals("maze") && !verb.equals("!move"))) return true;
            // Any play command joins the player automatically. null means the roster is full.
            Player player = join(id, message.user()); if (player == null) return true;
            switch (game) {
                // A "!run" with any extra text is ignored. Each run adds one, and reaching finish
                // (for example 12) wins at once.
                case "race" -> { if (!value.isBlank()) return true; player.score++; advance("participation"); if (player.score >= finish) win(player.name); }
                case "trivia" -> {
                    if (player.answered) return true;
                    int answer = parseAnswer(value);
                    if (answer < 1 || answer > answers.size()) { lastStatus = "Respuesta fuera de rango"; return true; }
                    // A wrong answer still locks the player and scores 0, so only correct
                    // answerers have score > 0 when tick counts winners.
                    player.answered = true; player.score = answer == correct ? 3 : 0; advance("participation");
                }
                case "boss" -> {
                    if (!value.isBlank()) return true;
                    // Health is shared by everyone. With hp 100, the hundredth attack from any mix
                    // of players wins for the team.
                    bossHealth = Math.max(0, bossHealth - 1); player.score++; advance("participation");
                    if (bossHealth == 0) win("Equipo");
                }
                case "maze" -> {
                    int dx = 0, dy = 0;
                    switch (value.toLowerCase(Locale.ROOT)) {
                        // WASD-style keys mix with compass words: "w" means up, "a" left, "s" down
                        // and "d" right.
                        case "up", "n", "north", "arriba", "norte", "w" -> dy = -1;
                        case "down", "s", "south", "abajo", "sur" -> dy = 1;
                        case "left", "a", "west", "izquierda", "oeste" -> dx = -1;
                        case "right", "d", "east", "derecha", "este" -> dx = 1;
                        default -> { lastStatus = "Usa !move up/down/left/right"; return true; }
                    }
                    int x = player.x + dx, y = player.y + dy;
                    // Off-grid or wall targets leave the player where they are and score nothing.
                    // From (1,1) "right" reaches (2,1); from (2,1) "down" hits the wall at (2,2).
                    if (x >= 0 && y >= 0 && y < MAZE.length && x < MAZE[y].length() && MAZE[y].charAt(x) != '#') {
                        player.x = x; player.y = y; player.score++; advance("participation");
                        if (x == 9 && y == 9) win(player.name);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the existing player, a new one, or null with a status when maxPlayers is reached.
     */
    private Player join(String id, String name) {
        Player current = players.get(id); if (current != null) return current;
        if (players.size() >= options.maxPlayers) { lastStatus = "La partida está llena"; return null; }
        Player player = new Player(id, name); players.put(id, player); lastStatus = name + " se unió"; return player;
    }
    private void avatar(String id,String name,String text,long time){
        Avatar current=avatars.get(id); if(current==null)current=waiting.get(id);
        // Speaking again only refreshes text and talked. joined is unchanged, so an avatar expires
        // avatarSeconds after joining however active it is. A new avatar that finds no room is
        // queued, and the queue then drops its oldest entry if over avatarQueue.
        if(current==null){current=new Avatar(id,name,ChatMessage.clean(text,42),time);if(avatars.size()<options.maxAvatars)avatars.put(id,current);else{waiting.put(id,current);trim(waiting,options.avatarQueue);}}
        else{current.text=ChatMessage.clean(text,42);current.talked=time;}
    }
    /**
     * At each tick, avatars at least avatarSeconds old are removed and the oldest queued ones fill
     * the slots with a fresh joined. When an open game passes endsAt, trivia reports the correct
     * answer and how many scored, race names the single leader or "Empate" on a tie, and other
     * games report a timeout. A pending save runs once 2 s have passed since the first change:
     * dirtyAt 10,000 saves at 12,000, not at 11,999.
     */
    synchronized void tick(long timestamp){now=timestamp;avatars.values().removeIf(a->timestamp-a.joined>=options.avatarSeconds*1000L);while(avatars.size()<options.maxAvatars&&!waiting.isEmpty()){Avatar next=waiting.remove(waiting.keySet().iterator().next());next.joined=timestamp;avatars.put(next.id,next);}if(!game.isBlank()&&!closed&&timestamp>=endsAt){closed=true;if(game.equals("trivia")){long winners=players.values().stream().filter(p->p.score>0).count();result="Respuesta: "+answers.get(correct-1)+" · "+winners+" aciertos";if(winners>0)advance("victories");}else if(game.equals("race")&&!players.isEmpty()){Player lead=players.values().stream().max(Comparator.comparingInt(p->p.score)).orElseThrow();long tied=players.values().stream().filter(p->p.score==lead.score).count();result=tied>1?"Empate":"Ganador: "+lead.name;if(lead.score>0)advance("victories");}else result="Tiempo terminado";}if(dirtyAt>=0&&timestamp-dirtyAt>=2_000)save();}
    /**
     * Pending persistent state is saved first. Only session data is cleared; canvas and missions
     * stay.
     */
    synchronized void resetSession(){save();avatars.clear();waiting.clear();players.clear();cooldowns.clear();game="";result="";closed=false;demo=false;rateSecond=Long.MIN_VALUE;rateCount=0;celebrationUntil=0;}
    /**
     * "now" comes from data or the clock. Game starts keep up to six string answers, each cleaned
     * to 70; without an answers array they default to 3, 4 and 5, with correct defaulting to 2,
     * meaning "4". Limits are: correct 1 to the answer count, finish 3 to 1000, hp 1 to 10000,
     * seconds 10 to 3600. A new game clears players and game cooldowns. Export adds -1, -2 and so
     * on until the file name is free. The 20-mission cap only blocks new ids. The demo race gives
     * four players 2, 4, 6 and 8 of 12. IOException and IllegalArgumentException become the
     * returned status.
     */
    synchronized String action(String action,JsonObject data){if(data==null)data=new JsonObject();now=number(data,"now",System.currentTimeMillis(),0,Long.MAX_VALUE);String key=action==null?"":action;try{return switch(key){case"game.race","game.trivia","game.boss","game.maze"->{String type=action.substring(5);String newQuestion=string(data,"question","¿Cuánto es 2 + 2?",120);List<String>newAnswers=new ArrayList<>();if(data.has("answers")&&data.get("answers").isJsonArray()){for(JsonElement e:data.getAsJsonArray("answers"))if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isString()){String a=ChatMessage.clean(e.getAsString(),70);if(!a.isBlank()&&newAnswers.size()<6)newAnswers.add(a);}}else newAnswers.addAll(List.of("3","4","5"));if(type.equals("trivia")&&(newQuestion.isBlank()||newAnswers.size()<2))yield status("Escribe una pregunta y al menos dos respuestas");game=type;demo=false;players.clear();cooldowns.keySet().removeIf(k->k.startsWith("game:"));question=newQuestion;answers=List.copyOf(newAnswers);correct=(int)number(data,"correct",2,1,Math.max(1,answers.size()));finish=(int)number(data,"finish",12,3,1000);bossMax=(int)number(data,"hp",100,1,10000);bossHealth=bossMax;endsAt=now+number(data,"seconds",90,10,3600)*1000L;closed=false;result="";yield status("Partida iniciada");}case"game.stop"->{closed=true;result="Partida detenida";yield status(result);}case"canvas.undo"->{if(canvasUndo.isEmpty())yield status("No hay cambios que deshacer");canvas=canvasUndo.pop();dirty();save();yield status("Último cambio deshecho");}case"canvas.clear"->{rememberCanvas();Arrays.fill(canvas,0xFF162335);dirty();save();yield status("Lienzo borrado");}case"canvas.export"->{String name=string(data,"name","community-"+System.currentTimeMillis(),80).replaceAll("[^a-zA-Z0-9_-]","_");if(name.isBlank())name="community";Path exports=directory.resolve("floatnote-canvas");Files.createDirectories(exports);Path file=exports.resolve(name+".png");for(int i=1;Files.exists(file);i++)file=exports.resolve(name+"-"+i+".png");BufferedImage png=new BufferedImage(canvasSize,canvasSize,BufferedImage.TYPE_INT_ARGB);png.setRGB(0,0,canvasSize,canvasSize,canvas,0,canvasSize);if(!ImageIO.write(png,"png",file.toFile()))throw new IOException("PNG encoder unavailable");yield status(file.toString());}case"mission.add"->{Mission m=new Mission(string(data,"id","mission-"+now,40),string(data,"title","Meta de comunidad",60),string(data,"event","participation",30),(int)number(data,"target",50,1,1_000_000),string(data,"reward","AVATAR_CROWN",32));m.clamp();if(m.id.isBlank())yield status("Identificador de misión inválido");if(missions().stream().noneMatch(existing->existing.id.equals(m.id))&&missions().size()>=20)yield status("Máximo de 20 misiones");customMissions.put(m.id,m);removedMissions.remove(m.id);refreshUnlocks(false);dirty();save();yield status("Misión guardada");}case"mission.remove"->{String id=string(data,"id","",40);if(missions().stream().noneMatch(mission->mission.id.equals(id)))yield status("Misión no encontrada");customMissions.remove(id);removedMissions.add(id);progress.remove(id);refreshUnlocks(false);dirty();save();yield status("Misión eliminada");}case"mission.reset"->{String id=string(data,"id","",40);if(missions().stream().noneMatch(mission->mission.id.equals(id)))yield status("Misión no encontrada");progress.remove(id);refreshUnlocks(false);dirty();save();yield status("Progreso reiniciado");}case"session.reset"->{resetSession();yield status("Sesión reiniciada");}case"demo"->{resetSession();now=number(data,"now",System.currentTimeMillis(),0,Long.MAX_VALUE);demo=true;game="race";finish=12;endsAt=now+30_000;closed=false;for(int i=0;i<4;i++){String id="demo-"+i;String name="[PRUEBA] "+List.of("Alex","Luna","Neko","Nova").get(i);avatar(id,name,"¡Hola desde la prueba!",now);Player p=join(id,name);p.score=2+i*2;}yield status("Prueba local: no guarda progreso");}default->status("Acción desconocida");};}catch(IOException|IllegalArgumentException ex){return status("No se pudo completar: "+ChatMessage.clean(ex.getMessage(),140));}}
    /**
     * Players are listed by rank. Each mission carries progress and completed, and the canvas is
     * sent as its full pixel array with the undo depth.
     */
    synchronized JsonObject snapshot(){JsonObject o=new JsonObject();o.addProperty("game",game);o.addProperty("closed",closed);o.addProperty("endsAt",endsAt);o.addProperty("result",result);o.addProperty("lastStatus",lastStatus);o.addProperty("demo",demo);o.addProperty("bossHealth",bossHealth);o.addProperty("bossMax",bossMax);JsonArray roster=new JsonArray();for(Player p:rankedPlayers()){JsonObject j=new JsonObject();j.addProperty("id",p.id);j.addProperty("name",p.name);j.addProperty("score",p.score);j.addProperty("x",p.x);j.addProperty("y",p.y);j.addProperty("answered",p.answered);roster.add(j);}o.add("players",roster);o.addProperty("avatars",avatars.size());o.addProperty("waitingAvatars",waiting.size());JsonArray missionJson=new JsonArray();for(Mission m:missions()){JsonObject j=GSON.toJsonTree(m).getAsJsonObject();int value=progress.getOrDefault(m.id,0);j.addProperty("progress",value);j.addProperty("completed",value>=m.target);missionJson.add(j);}o.add("missions",missionJson);o.add("unlocks",GSON.toJsonTree(unlocks));JsonObject pixels=new JsonObject();pixels.addProperty("size",canvasSize);pixels.addProperty("undo",canvasUndo.size());pixels.add("pixels",GSON.toJsonTree(canvas));o.add("canvas",pixels);return o;}
    /**
     * tick runs first so expired avatars and timed-out games are current. A demo shows avatars and
     * the game even when those features are disabled. Panels are added in this order: avatars,
     * game, canvas, missions.
     */
    synchronized List<StageView> views(long timestamp){tick(timestamp);List<StageView> result=new ArrayList<>();if((options.avatarsEnabled||demo)&&!avatars.isEmpty())result.add(avatarView(timestamp));if((options.gamesEnabled||demo)&&!game.isBlank())result.add(gameView(timestamp));if(options.canvasEnabled)result.add(canvasView());if(options.missionsEnabled&&!missions().isEmpty())result.add(missionView(timestamp));return List.copyOf(result);}

    /**
     * The grid has up to four columns of 110×87 cells. Six avatars give 4 columns and 2 rows, so
     * the panel is 456 wide and 211 high. The id hash offsets the sine phase so avatars move out
     * of step. The style is the user's choice, otherwise a hash pick for MIXED, otherwise the
     * configured style.
     */
    private StageView avatarView(long timestamp){List<StageView.Rect> r=new ArrayList<>();List<StageView.Label> l=new ArrayList<>();int cols=Math.min(4,avatars.size());int rows=(avatars.size()+cols-1)/cols;int width=10+cols*110-10+16;panel(r,width,28+rows*87+9);label(l,"Avatares del directo",9,10,0xFFFFFFFF,1f);int index=0;for(Avatar a:avatars.values()){int x=10+(index%cols)*110;int y=29+(index/cols)*87;index++;float motion=(float)Math.sin(timestamp/220.0+a.id.hashCode());float bob=options.avatarMotion.equals("BOB")?motion*2:0;float walk=options.avatarMotion.equals("WALK")?motion*10:0;String style=!a.style.isBlank()?a.style:options.avatarStyle.equals("MIXED")?List.of("PIXEL","ROBOT","CREATURE").get(Math.floorMod(a.id.hashCode(),3)):options.avatarStyle;pixelPerson(r,x+33+walk,y+21+bob,a.color,unlocks.contains("AVATAR_CROWN"),timestamp-a.talked<2_500,style);label(l,shortText(a.name,20),x,y+61,a.color,.7f);if(timestamp-a.talked<5_000){r.add(new StageView.Rect(x,y,100,18,0xE5263448));label(l,shortText(a.text,22),x+3,y+5,0xFFFFFFFF,.65f);}}return new StageView("adventure-avatars","Avatares",width,28+rows*87+9,r,l,"");}
    /**
     * Non-maze height is 72 plus 21 per row, using the larger of players and answers capped at 8;
     * trivia adds 13 for each question line after the first. For example, 3 answers, 2 players and
     * one line give 135. Remaining seconds round up: 1,500 ms shows 2 s. A race bar is
     * score/finish of 228 px, capped at full width.
     */
    private StageView gameView(long timestamp){List<StageView.Rect> r=new ArrayList<>();List<StageView.Label> l=new ArrayList<>();int width=340;int height=game.equals("maze")?246:72+Math.min(8,Math.max(players.size(),answers.size()))*21;List<String>questionLines=wrap(question,64);if(game.equals("trivia"))height+=(questionLines.size()-1)*13;panel(r,width,height);String title=switch(game){case"race"->"Carrera del chat";case"trivia"->"Trivia del chat";case"boss"->"Jefe de comunidad";default->"Laberinto del chat";};label(l,(demo?"[PRUEBA] ":"")+title,10,10,0xFFFFFFFF,1f);label(l,(closed?result:Math.max(0,(endsAt-timestamp+999)/1_000)+" s · "+players.size()+"/"+options.maxPlayers),10,25,0xFF91A8C1,.85f);switch(game){case"race"->{label(l,"!join · !run",10,height-15,0xFF91A8C1,.8f);int y=44;for(Player p:rankedPlayers().stream().limit(8).toList()){r.add(new StageView.Rect(96,y,228,14,0xFF26374B));r.add(new StageView.Rect(96,y,Math.min(228,228f*p.score/finish),14,p.color));label(l,p.name,10,y+3,p.color,.75f);y+=21;}}case"trivia"->{int y=42;for(String line:questionLines){label(l,line,10,y,0xFFFFFFFF,.78f);y+=13;}y+=4;if(closed){int rank=1;for(Player p:rankedPlayers().stream().limit(8).toList()){label(l,rank+++". "+p.name+" · "+p.score,12,y,p.color,.8f);y+=18;}}else for(int i=0;i<answers.size();i++){label(l,(i+1)+". "+answers.get(i),12,y,0xFFC7D5E9,.68f);y+=17;}label(l,closed?"Clasificación de la ronda":"!answer 1 · Una respuesta por persona",10,height-15,0xFF91A8C1,.72f);}case"boss"->{r.add(new StageView.Rect(10,43,316,15,0xFF442332));r.add(new StageView.Rect(10,43,316f*bossHealth/bossMax,15,0xFFF75E7A));label(l,bossHealth+"/"+bossMax+" HP",135,47,0xFFFFFFFF,.8f);int y=65;for(Player p:rankedPlayers().stream().limit(7).toList()){label(l,p.name+" · "+p.score,12,y,p.color,.8f);y+=18;}label(l,"!attack · Un ataque por turno",10,height-15,0xFF91A8C1,.75f);}case"maze"->{for(int y=0;y<MAZE.length;y++)for(int x=0;x<MAZE[y].length();x++)r.add(new StageView.Rect(10+x*16,45+y*16,15,15,MAZE[y].charAt(x)=='#'?0xFF435574:0xFF152235));r.add(new StageView.Rect(154,189,15,15,0xFF36D589));for(Player p:players.values())r.add(new StageView.Rect(13+p.x*16,48+p.y*16,9,9,p.color));int y=47;for(Player p:rankedPlayers().stream().limit(8).toList()){label(l,p.name,192,y,p.color,.75f);y+=18;}label(l,"!move up/down/left/right",10,230,0xFF91A8C1,.8f);}}return new StageView("adventure-game",title,width,height,r,l,"");}
    /**
     * The 256 px drawing area is shared by all cells, so size 16 gives 16 px cells and size 32
     * gives 8 px cells.
     */
    private StageView canvasView(){List<StageView.Rect> r=new ArrayList<>();List<StageView.Label> l=new ArrayList<>();panel(r,280,296);label(l,"Lienzo de la comunidad",10,10,0xFFFFFFFF,1);float size=256f/canvasSize;for(int y=0;y<canvasSize;y++)for(int x=0;x<canvasSize;x++)r.add(new StageView.Rect(12+x*size,27+y*size,size,size,canvas[y*canvasSize+x]));label(l,"!pixel x y #RRGGBB · 0–"+(canvasSize-1),12,285,0xFFADC0D7,.65f);return new StageView("adventure-canvas","Lienzo",280,296,r,l,"");}
    /**
     * Each mission takes 31 px. Bars are capped at their target. Confetti falls only while
     * celebrating with the CELEBRATION reward unlocked.
     */
    private StageView missionView(long timestamp){List<StageView.Rect> r=new ArrayList<>();List<StageView.Label> l=new ArrayList<>();List<Mission> all=missions();int height=35+all.size()*31;panel(r,280,height);label(l,celebrationUntil>timestamp?"¡Recompensa desbloqueada!":"Misiones de la comunidad",10,10,0xFFFFFFFF,.9f);int y=29;for(Mission m:all){int value=progress.getOrDefault(m.id,0);boolean done=value>=m.target;label(l,shortText(m.title,36),10,y,done?0xFFFFD569:0xFFC7D5E9,.72f);label(l,value+"/"+m.target,203,y,0xFFA6B9D1,.65f);r.add(new StageView.Rect(10,y+11,258,5,0xFF26374B));r.add(new StageView.Rect(10,y+11,258f*Math.min(value,m.target)/m.target,5,done?0xFFFFD569:0xFF70CCA9));y+=31;}if(celebrationUntil>timestamp&&unlocks.contains("CELEBRATION"))for(int i=0;i<18;i++)r.add(new StageView.Rect((i*47)%280,(timestamp/16+i*17)%height,3,5,color("confetti"+i)));return new StageView("adventure-missions","Misiones",280,height,r,l,"");}
    /**
     * The GOLD_THEME reward changes the top accent stripe to gold.
     */
    private void panel(List<StageView.Rect>rects,int width,int height){rects.add(new StageView.Rect(0,0,width,height,0xEE101B2B));rects.add(new StageView.Rect(0,0,width,2,unlocks.contains("GOLD_THEME")?0xFFFFD569:0xFF59CCE8));}
    private static void label(List<StageView.Label>labels,String text,float x,float y,int color,float scale){labels.add(new StageView.Label(text,x,y,color,scale));}
    /**
     * All parts are offsets from the head's top-left corner at (x+6, y). Waving lifts the right
     * arm from y+17 to y+5. Robots add an antenna and a chest plate, creatures add ears and a
     * mouth, and the crown sits above the head.
     */
    private static void pixelPerson(List<StageView.Rect>rects,float x,float y,int color,boolean crown,boolean wave,String style){boolean robot=style.equals("ROBOT");boolean creature=style.equals("CREATURE");rects.add(new StageView.Rect(x+6,y,18,16,robot?0xFFB4CCD6:creature?color:0xFFFFD2AE));rects.add(new StageView.Rect(x+6,y,18,4,color));rects.add(new StageView.Rect(x+10,y+7,3,3,0xFF162335));rects.add(new StageView.Rect(x+19,y+7,3,3,0xFF162335));rects.add(new StageView.Rect(x+6,y+16,18,15,color));rects.add(new StageView.Rect(x+1,y+17,5,13,color));rects.add(new StageView.Rect(x+24,y+(wave?5:17),5,13,color));rects.add(new StageView.Rect(x+6,y+31,7,9,0xFF506680));rects.add(new StageView.Rect(x+17,y+31,7,9,0xFF506680));if(robot){rects.add(new StageView.Rect(x+13,y-5,3,6,0xFFB4CCD6));rects.add(new StageView.Rect(x+11,y-7,7,3,color));rects.add(new StageView.Rect(x+10,y+21,10,4,0xFFB4CCD6));}if(creature){rects.add(new StageView.Rect(x+6,y-7,5,8,color));rects.add(new StageView.Rect(x+19,y-7,5,8,color));rects.add(new StageView.Rect(x+12,y+12,7,3,0xFFFFAABB));}if(crown){rects.add(new StageView.Rect(x+5,y-4,20,4,0xFFFFD569));for(int i=0;i<3;i++)rects.add(new StageView.Rect(x+5+i*8,y-8,4,5,0xFFFFD569));}}
    /**
     * Expects "x y RRGGBB" with an optional '#', and alpha is forced opaque. "3 4 #ff0000" on a 16
     * grid sets index 67 to 0xFFFF0000. An identical color returns false, so it records no undo
     * and earns no mission progress. Numbers too large to parse end in the "Coordenadas inválidas"
     * status.
     */
    private boolean pixel(String command){String[]args=command.split("\\s+");if(args.length!=3||!args[2].matches("#?[0-9a-fA-F]{6}")){lastStatus="Usa !pixel x y #RRGGBB";return false;}try{int x=Integer.parseInt(args[0]),y=Integer.parseInt(args[1]);if(x<0||y<0||x>=canvasSize||y>=canvasSize){lastStatus="Píxel fuera del lienzo";return false;}int color=0xFF000000|Integer.parseInt(args[2].replace("#",""),16);if(canvas[y*canvasSize+x]==color)return false;rememberCanvas();canvas[y*canvasSize+x]=color;dirty();lastStatus="Píxel actualizado";return true;}catch(NumberFormatException ignored){lastStatus="Coordenadas inválidas";return false;}}
    /**
     * Copies the canvas before a change. The oldest copy is dropped once the stack passes 64.
     */
    private void rememberCanvas(){canvasUndo.push(canvas.clone());while(canvasUndo.size()>64)canvasUndo.removeLast();}
    /**
     * A number is returned as is, and the caller checks its range. Otherwise a single letter maps
     * A to 1, B to 2 and so on, and answer text is then matched ignoring case. -1 means no match.
     */
    private int parseAnswer(String value){try{return Integer.parseInt(value);}catch(NumberFormatException e){if(value.length()==1){int letterIndex=Character.toUpperCase(value.charAt(0))-'A'+1;if(letterIndex>=1&&letterIndex<=answers.size())return letterIndex;}for(int i=0;i<answers.size();i++)if(answers.get(i).equalsIgnoreCase(value))return i+1;return -1;}}
    /**
     * Closing the game makes all later game commands fail the active-game check in accept.
     */
    private void win(String name){closed=true;result="Ganador: "+name;advance("victories");}
    /**
     * Sorted by score, highest first. The sort is stable, so tied players keep join order.
     */
    private List<Player> rankedPlayers(){return players.values().stream().sorted(Comparator.comparingInt((Player p)->p.score).reversed()).toList();}
    /**
     * Removing before putting moves the key to the end, so trim evicts the keys allowed longest
     * ago. Refused attempts do not restart the wait: with delay 3,000 and last 10,000, a try at
     * 12,999 fails and one at 13,000 passes.
     */
    private boolean allow(String key,long delay,long time){Long last=cooldowns.get(key);if(last!=null&&time-last<delay)return false;cooldowns.remove(key);cooldowns.put(key,time);trim(cooldowns,8_192);return true;}
    /**
     * The window resets when the whole-second value changes. With commandsPerSecond 5, the sixth
     * command in the same second is refused.
     */
    private boolean globalBudget(long time){long second=time/1_000;if(second!=rateSecond){rateSecond=second;rateCount=0;}if(rateCount>=options.commandsPerSecond)return false;rateCount++;return true;}
    /**
     * Every mission listening to the event gains one until its target. A newly earned reward
     * starts the celebration.
     */
    private void advance(String event){if(!options.missionsEnabled||demo)return;boolean changed=false;for(Mission m:missions())if(m.event.equals(event)){int old=progress.getOrDefault(m.id,0);if(old<m.target){progress.put(m.id,old+1);changed=true;}}if(changed){refreshUnlocks(true);dirty();}}
    /**
     * putAll keeps a configured mission's position when a custom one shares its id and appends new
     * ids. Only the first 20 are used.
     */
    private List<Mission>missions(){LinkedHashMap<String,Mission>all=new LinkedHashMap<>();for(Mission m:options.missions)if(!removedMissions.contains(m.id))all.put(m.id,m);all.putAll(customMissions);return all.values().stream().limit(20).toList();}
    /**
     * Rewards are rebuilt from progress. The 7-second celebration starts only when animate is set
     * and some reward was not unlocked before.
     */
    private void refreshUnlocks(boolean animate){Set<String>previous=new HashSet<>(unlocks);unlocks.clear();for(Mission m:missions())if(progress.getOrDefault(m.id,0)>=m.target)unlocks.add(m.reward);if(animate&&!previous.containsAll(unlocks))celebrationUntil=now+7_000;}
    /**
     * Only the first change sets the time, so later changes do not push back the 2-second save in
     * tick.
     */
    private void dirty(){if(dirtyAt<0)dirtyAt=now;}
    /**
     * Writes to a sibling .tmp file and then moves it over the state file, atomically where the
     * filesystem allows. dirtyAt clears only on success, so a failed save is tried again on the
     * next tick.
     */
    private void save(){if(dirtyAt<0)return;try{Files.createDirectories(directory);JsonObject root=new JsonObject();root.addProperty("version",1);root.addProperty("canvasSize",canvasSize);root.add("canvas",GSON.toJsonTree(canvas));root.add("progress",GSON.toJsonTree(progress));root.add("missions",GSON.toJsonTree(customMissions.values()));root.add("removed",GSON.toJsonTree(removedMissions));Path temporary=stateFile.resolveSibling(stateFile.getFileName()+".tmp");Files.writeString(temporary,GSON.toJson(root),StandardCharsets.UTF_8);try{Files.move(temporary,stateFile,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException ignored){Files.move(temporary,stateFile,StandardCopyOption.REPLACE_EXISTING);}dirtyAt=-1;}catch(IOException ex){lastStatus="No se pudo guardar el progreso: "+ChatMessage.clean(ex.getMessage(),100);}}
    /**
     * Files over 256 KB are refused. The canvas is restored only when its length equals size² for
     * a size clamped to 8 to 32, with alpha forced opaque. Progress keys must match the id
     * pattern, with at most 40 kept and values clamped. Up to 20 custom missions and 40 removed
     * ids are read. After an error, whatever was read before it stays, and the status reports the
     * failure.
     */
    private void load(){if(!Files.isRegularFile(stateFile))return;try{if(Files.size(stateFile)>262_144L)throw new IOException("State exceeds 256 KB");JsonObject root=JsonParser.parseString(Files.readString(stateFile,StandardCharsets.UTF_8)).getAsJsonObject();int size=(int)number(root,"canvasSize",16,8,32);JsonArray data=root.has("canvas")&&root.get("canvas").isJsonArray()?root.getAsJsonArray("canvas"):new JsonArray();if(data.size()==size*size){int[]restored=new int[data.size()];for(int i=0;i<restored.length;i++)restored[i]=0xFF000000|data.get(i).getAsInt();canvasSize=size;canvas=restored;}if(root.has("progress")&&root.get("progress").isJsonObject())for(Map.Entry<String,JsonElement>e:root.getAsJsonObject("progress").entrySet())if(progress.size()<40&&e.getKey().matches("[a-z0-9_-]{1,40}")&&e.getValue().isJsonPrimitive())progress.put(e.getKey(),Math.max(0,Math.min(1_000_000,e.getValue().getAsInt())));if(root.has("missions")&&root.get("missions").isJsonArray())for(JsonElement e:root.getAsJsonArray("missions"))if(customMissions.size()<20){Mission m=GSON.fromJson(e,Mission.class);if(m!=null){m.clamp();if(!m.id.isBlank())customMissions.put(m.id,m);}}if(root.has("removed")&&root.get("removed").isJsonArray())for(JsonElement e:root.getAsJsonArray("removed"))if(removedMissions.size()<40&&e.isJsonPrimitive())removedMissions.add(ChatMessage.clean(e.getAsString(),40));refreshUnlocks(false);}catch(IOException|RuntimeException ex){lastStatus="No se pudo leer el progreso local: "+ChatMessage.clean(ex.getMessage(),100);}}
    private static String identity(ChatMessage message){return message.platform().name()+"|"+message.channel().toLowerCase(Locale.ROOT)+"|"+message.user().toLowerCase(Locale.ROOT);}
    /**
     * floorMod keeps negative hashes in 0 to 359 for the hue, at half saturation and full
     * brightness.
     */
    private static int color(String identity){return 0xFF000000|Color.HSBtoRGB(Math.floorMod(identity.hashCode(),360)/360f,.5f,1f);}
    /**
     * Counts code points so surrogate pairs are not split. A 25-code-point name with length 20
     * becomes its first 19 code points plus "…".
     */
    private static String shortText(String text,int length){return text.codePointCount(0,text.length())<=length?text:text.substring(0,text.offsetByCodePoints(0,length-1))+"…";}
    /**
     * Each line is cut at the column limit, or at the last space found at or before it if that
     * space lies past half the limit. With 64 columns, a space at 50 cuts there, while a space at
     * 20 forces a hard cut at 64.
     */
    private static List<String>wrap(String text,int columns){List<String>lines=new ArrayList<>();String remaining=text;while(remaining.codePointCount(0,remaining.length())>columns){int cut=remaining.offsetByCodePoints(0,columns);int space=remaining.lastIndexOf(' ',cut);if(space>cut/2)cut=space;lines.add(remaining.substring(0,cut));remaining=remaining.substring(cut).stripLeading();}lines.add(remaining);return lines;}
    /**
     * Evicts in insertion order, oldest first.
     */
    private static <T>void trim(LinkedHashMap<String,T>map,int max){while(map.size()>max)map.remove(map.keySet().iterator().next());}
    private String status(String text){lastStatus=text;return text;}
    /**
     * Any missing, non-primitive or unreadable value yields the fallback. Other values are cleaned
     * to max.
     */
    private static String string(JsonObject data,String key,String fallback,int max){try{return data.has(key)&&data.get(key).isJsonPrimitive()?ChatMessage.clean(data.get(key).getAsString(),max):fallback;}catch(RuntimeException ignored){return fallback;}}
    /**
     * A missing key clamps the fallback. A value that is not a number returns the fallback
     * unclamped.
     */
    private static long number(JsonObject data,String key,long fallback,long min,long max){try{return Math.max(min,Math.min(max,data.has(key)?data.get(key).getAsLong():fallback));}catch(RuntimeException ignored){return fallback;}}
}
