/*
 * Paints guides for a plane centred on the origin through the caller's rect callback. It draws
 * border strips just outside the edges, then the optional grid and axis lines, then corner
 * squares. Each layer sits at a slightly larger z so later layers are drawn in front.
 */
package dev.galrator.floatnote;

/** Draws the border, optional grid and corner handles of the editing plane. */
final class WorldEditorGuides{
    private WorldEditorGuides(){}

    @FunctionalInterface
    interface Paint{
        void rect(float x0,float y0,float x1,float y1,float z,int argb);
    }

    static void paint(Paint paint,float width,float height,double gridStep,boolean grid){
        // The positive comparisons also reject NaN sizes.
        if(!(width>0&&height>0))return;
        float left=-width/2,bottom=-height/2,right=width/2,top=height/2;
        float z=0.051f,thickness=Math.min(0.018f,Math.min(width,height)/60);int border=0xffffd36a,gridColor=0x507bbeff;
        paint.rect(left-thickness,bottom-thickness,right+thickness,bottom,z,border);
        paint.rect(left-thickness,top,right+thickness,top+thickness,z,border);
        paint.rect(left-thickness,bottom,left,top,z,border);
        paint.rect(right,bottom,right+thickness,top,z,border);
        if(grid){
            // Spacing never drops below a 64th of the longer side, which limits the line count.
            // Width 2, height 1 and gridStep 0.25 give step 0.25 and vertical lines from -1 to
            // 0.75, eight in all.
            double step=Math.max(Math.max(width,height)/64,Math.max(.05,Double.isFinite(gridStep)?gridStep:.25));
            float line=thickness*.35f;
            for(double x=Math.ceil(left/step)*step;x<right;x+=step)paint.rect((float)x,bottom,(float)x+line,top,z,gridColor);
            for(double y=Math.ceil(bottom/step)*step;y<top;y+=step)paint.rect(left,(float)y,right,(float)y+line,z,gridColor);
            paint.rect(left,-line,right,line,z+.001f,0xb3ff8d8d);
            paint.rect(-line,bottom,line,top,z+.001f,0xb389edb5);
        }
        float cornerSize=Math.min(.06f,Math.min(width,height)/15);
        for(float x:new float[]{left,right})for(float y:new float[]{bottom,top})
            paint.rect(x-cornerSize,y-cornerSize,x+cornerSize,y+cornerSize,z+.002f,border);
    }
}
