/*
 * Builds an overlay screen whose buttons forward action strings to the owning client. The client
 * does the editing and supplies the status text and the panel list. init lays out two button
 * columns sized from the window or, while selecting is set, a paged list of panels. Button
 * callbacks handle list navigation locally by flipping state and rebuilding. No background is
 * drawn and the game is not paused, so the world stays visible.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Side panels of buttons that drive the world editor, plus a paged list for picking a panel. */
final class WorldEditorScreen extends Screen{
    private final FloatNoteClient owner;
    private final List<Button> controls=new ArrayList<>();
    private int panelWidth,step,buttonHeight,left,right;
    private boolean selecting; private int selectionPage;

    WorldEditorScreen(FloatNoteClient owner){
        // begin is sent here rather than in init because init runs again on every rebuild.
        super(UiText.text("Editor de escenas")); this.owner=owner; owner.studioEditorAction("begin");
    }
    @Override protected void init(){
        controls.clear();
        // Panel width is a quarter of the screen, clamped to 104..146; the right column sits 7
        // pixels in from the right edge.
        panelWidth=Math.max(104,Math.min(146,width/4));
        left=7; right=width-panelWidth-7;
        // Row pitch is a twelfth of the height less 60, clamped to 15..25, and buttons are 2
        // pixels shorter to leave a gap. Height 300 gives step 20 and buttons 18 high.
        step=Math.max(15,Math.min(25,(height-60)/12)); buttonHeight=Math.min(20,step-2);
        if(selecting){selectionControls(); return;}
        pair(left,0,"Anterior","previous","Siguiente","next");
        full(left,1,"Traer al frente","bring");
        full(left,8,"Lista de paneles","list");
        pair(left,2,"Izquierda","left","Derecha","right");
        pair(left,3,"Subir","up","Bajar","down");
        pair(left,4,"Acercar","near","Alejar","far");
        pair(left,6,"Girar \u2190","yaw_left","Girar \u2192","yaw_right");
        pair(left,7,"Inclinar \u2191","pitch_up","Inclinar \u2193","pitch_down");
        pair(left,9,"Tama\u00f1o \u2212","smaller","Tama\u00f1o +","larger");
        full(right,0,"Cuadr\u00edcula: alternar","grid"); full(right,1,"Ajustar a cuadr\u00edcula","snap");
        full(right,2,"Fijar aqu\u00ed","fixed"); full(right,6,"Seguir vista","follow");
        full(right,3,"Alinear todos en X","align_x"); full(right,4,"Alinear todos en Y","align_y"); full(right,5,"Alinear todos en Z","align_z");
        pair(right,7,"Deshacer","undo","Rehacer","redo");
        full(right,9,"Aplicar cambios","save"); full(right,10,"Cancelar cambios","cancel");
        int footerWidth=Math.min(310,width-20);
        add("Volver al mundo para arrastrar","resume",(width-footerWidth)/2,height-25,footerWidth);
    }
    private void rebuild(){clearWidgets(); init();}
    private void selectionControls(){
        ArrayList<Map.Entry<String,String>> items=new ArrayList<>(owner.studioEditorItems().entrySet());
        int listWidth=Math.min(440,width-28), x=(width-listWidth)/2, listTop=43, rowHeight=23;
        // Rows fit between the title and the footer buttons; with 25 panels and height 300, rows
        // is 8 and pages is 4.
        int rows=Math.max(1,(height-100)/rowHeight), pages=Math.max(1,(items.size()+rows-1)/rows);
        // floorMod wraps page changes past either end, so Anterior on the first page shows the
        // last page.
        selectionPage=Math.floorMod(selectionPage,pages);
        for(int index=selectionPage*rows,row=0;index<Math.min(items.size(),(selectionPage+1)*rows);index++,row++){
            var item=items.get(index); String label=item.getValue();
            // Long labels are cut to 57 characters plus an ellipsis.
            if(label.length()>60)label=label.substring(0,57)+"\u2026";
            add(label,"select:"+item.getKey(),x,listTop+row*rowHeight,listWidth);
        }
        int half=(listWidth-6)/2;
        add("Anterior","list_previous",x,height-50,half);
        add("Siguiente","list_next",x+half+6,height-50,listWidth-half-6);
        add("Volver al editor","list_back",x,height-25,listWidth);
    }
    /**
     * The second button takes the remainder so odd widths fill the panel: width 104 splits into
     * 50, a 3-pixel gap and 51.
     */
    private void pair(int x,int row,String firstLabel,String firstAction,String secondLabel,String secondAction){ int half=(panelWidth-3)/2; add(firstLabel,firstAction,x,31+row*step,half); add(secondLabel,secondAction,x+half+3,31+row*step,panelWidth-half-3); }
    private void full(int x,int row,String label,String action){add(label,action,x,31+row*step,panelWidth);}
    private void add(String label,String action,int x,int y,int w){
        // controls keeps each button so extractRenderState can draw them itself.
        controls.add(addRenderableWidget(Button.builder(UiText.text(label),button-> {
            if(action.equals("list")){selecting=true; rebuild(); return;}
            if(action.equals("list_previous")){selectionPage--; rebuild(); return;}
            if(action.equals("list_next")){selectionPage++; rebuild(); return;}
            if(action.equals("list_back")){selecting=false; rebuild(); return;}
            // The id is what follows the seven-character select: prefix.
            if(action.startsWith("select:")){owner.studioEditorSelect(action.substring(7)); selecting=false; rebuild(); return;}
            owner.studioEditorAction(action);
            // These actions close through setScreen instead of onClose, so save and resume are not
            // followed by the cancel that onClose sends.
            if((action.equals("save")||action.equals("cancel")||action.equals("resume"))&&minecraft!=null)minecraft.gui.setScreen(null);
        }).bounds(x,y,w,buttonHeight).build()));
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){
        if(selecting){
            graphics.fill(6,4,width-6,height-4,0xea101c29); graphics.text(font,UiText.text("Selecciona un panel sin apuntarle"),12,10,0xff82e9ce);
            for(var control:controls)control.extractRenderState(graphics,mouseX,mouseY,delta); return;
        }
        // The backgrounds cover 11 rows below the header, capped above the footer.
        int panelHeight=Math.min(height-31,37+11*step);
        graphics.fill(left-4,25,left+panelWidth+4,panelHeight,0xdc101c29);
        graphics.fill(right-4,25,right+panelWidth+4,panelHeight,0xdc101c29);
        graphics.fill(0,0,width,23,0xed101c29);
        graphics.text(font,title,9,8,0xff82e9ce);
        String status=owner.studioEditorStatus(); int available=Math.max(30,width-panelWidth*2-34); int y=33;
        // Status text wraps to the gap between the panels and stops once it passes the middle of
        // the screen.
        for(FormattedCharSequence line:font.split(Component.literal(status),available)){graphics.centeredText(font,line,width/2,y,0xffffffff); y+=11; if(y>height/2)break;}
        for(var control:controls)control.extractRenderState(graphics,mouseX,mouseY,delta);
    }
    public void renderBackground(GuiGraphicsExtractor graphics){}
    @Override public void extractBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){}
    @Override public boolean isPauseScreen(){return false;}
    @Override public void onClose(){owner.studioEditorAction("cancel"); if(minecraft!=null)minecraft.gui.setScreen(null);}
}
