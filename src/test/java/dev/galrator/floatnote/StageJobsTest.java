package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class StageJobsTest {
    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    private static void studio(String type, String data) { Game.client().expansion.enqueue(type, json(data)); }

    private static void receive(ChatMessage message) throws Exception {
        Method receive = FloatNoteClient.class.getDeclaredMethod("receive", ChatMessage.class);
        receive.setAccessible(true);
        receive.invoke(Game.client(), message);
    }

    @Test void explore() throws Exception {
        Game.run("tick");
        Path folder = ChatMedia.folder();
        Files.createDirectories(folder);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", folder.resolve("estrella.png").toFile());
        Game.run("key F8", "press ▶", "press ▶", "press 22. Estudio interactivo", "scroll -31", "frame", "press Guardar y cerrar");
        studio("timeline.save", "{_requestId:'a',timeline:{id:'fiesta',name:'Fiesta',trigger:'COMMAND',command:'!fiesta',durationSeconds:1.5,tracks:["
            + "{id:'saludo',type:'TEXT',value:'Hola {user}',durationSeconds:1,keys:[{timeSeconds:0,x:0.1,easing:'LINEAR'},{timeSeconds:1,x:0.9}]},"
            + "{id:'ruido',type:'SOUND',value:'minecraft:entity.player.levelup',startSeconds:0.3,durationSeconds:0.5},"
            + "{id:'chispas',type:'PARTICLES',value:'minecraft:flame',mode:'WORLD',startSeconds:0.5,durationSeconds:0.5},"
            + "{id:'foto',type:'MEDIA',value:'estrella.png',mode:'WORLD',startSeconds:0.5,durationSeconds:0.8},"
            + "{id:'escena',type:'SCENE',value:'Mining',startSeconds:1}]}}");
        studio("timeline.save", "{_requestId:'b',timeline:{id:'mala',name:'Mala',trigger:'COMMAND',command:'fiesta'}}");
        Game.run("tick", "wait 0.4");
        System.out.println("SNAP " + Game.client().expansion.snapshot().get("actionResults"));
        receive(new ChatMessage(Platform.TWITCH, "Ana", "!fiesta"));
        for (int i = 0; i < 8; i++) { Game.run(i == 0 ? "tick" : "wait 0.2", "frame"); System.out.println("PANELS " + System.currentTimeMillis() % 100000 + " " + Game.client().expansion.panels().stream().map(p -> p.key() + " " + p.placement().mode + " " + p.placement().x).toList()); }
        System.out.println("SNAP " + Game.client().expansion.snapshot().get("stage").getAsJsonObject().get("playing"));
        System.out.println("SCENE " + Game.client().studioSceneName());
    }
}
