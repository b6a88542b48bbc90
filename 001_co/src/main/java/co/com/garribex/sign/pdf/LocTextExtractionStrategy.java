/*
 * An iText text-extraction listener that records one `TextChunk` per rendered text run, with its
 * baseline geometry, its ascent/descent box and a font key. `renderText` fills `locationalResult`
 * in render order and registers each font under that key in `ThisPdfDocFonts`. `getResultantText`
 * joins the chunks into plain text, adding spaces from gap widths and newlines between lines.
 * `GetTextLocations` rebuilds each line's text, finds every occurrence of a search string, maps it
 * back to its first and last chunks, and `GetRectangleFromText` turns that into a page rectangle
 * using font glyph widths rescaled to the chunks' real width.
 */
package co.com.garribex.sign.pdf;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.DocumentFont;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.LineSegment;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class LocTextExtractionStrategy implements  TextExtractionStrategy {



    /**
     * Holds one rendered text run together with the line geometry used to group runs into lines
     * and to measure gaps between them. The constructor derives everything except the box, font
     * size and font key, which `renderText` sets afterwards.
     */
    public class TextChunk implements Comparable<TextChunk>{

        protected String text;
        protected Vector startLocation;
        protected Vector endLocation;
        protected Vector orientationVector;
        /**
         * Baseline angle in milliradians, truncated to int, so runs whose angles differ by less
         * than 0.001 rad compare equal.
         */
        protected int orientationMagnitude;
        /**
         * Signed distance of the baseline from the origin, across the text direction, truncated to
         * int; equal values mean the same line.
         */
        protected int distPerpendicular;
        /**
         * `distParallelStart` and `distParallelEnd` are the positions of the baseline start and
         * end measured along the text direction.
         */
        protected float distParallelStart;
        protected float distParallelEnd;
        protected float charSpaceWidth;

        private float PosLeft;
        private float PosRight;
        private float PosTop;
        private float PosBottom;

        /**
         * Holds the baseline-to-ascent height set by `renderText`, not a value read from the font.
         */
        private float curFontSize;

        /**
         * Key into `ThisPdfDocFonts`, built from the PostScript font name plus `curFontSize`.
         */
        private String FontIndex;

        public float getPosLeft() {
            return PosLeft;
        }

        public void setPosLeft(float posLeft) {
            PosLeft = posLeft;
        }

        public float getPosRight() {
            return PosRight;
        }

        public void setPosRight(float posRight) {
            PosRight = posRight;
        }

        public float getPosTop() {
            return PosTop;
        }

        public void setPosTop(float posTop) {
            PosTop = posTop;
        }

        public float getPosBottom() {
            return PosBottom;
        }

        public void setPosBottom(float posBottom) {
            PosBottom = posBottom;
        }

        public float getcurFontSize() {
            return curFontSize;
        }

        public void setcurFontSize(float curFontSize) {
            this.curFontSize = curFontSize;
        }

        public String getFontIndex() {
            return FontIndex;
        }

        public void setFontIndex(String fontIndex) {
            FontIndex = fontIndex;
        }



        public TextChunk(String text, Vector startLocation, Vector endLocation, float charSpaceWidth) {
            this.text= text;
            this.startLocation = startLocation;
            this.endLocation = endLocation;
            this.charSpaceWidth = charSpaceWidth;

            Vector oVector =  endLocation.subtract(startLocation);

            // A zero-length baseline, such as an empty run, has no direction, so it is treated as
            // horizontal to avoid normalizing a zero vector.
            if (oVector.length() == 0){
                oVector = new Vector(1,0,0);
            }

            orientationVector = oVector.normalize();

            // For example, a left-to-right baseline gives atan2(0,1)=0, and an upward baseline
            // gives atan2(1,0)≈1.5708, which becomes 1570.
            orientationMagnitude = (int)(Math.atan2(orientationVector.get(Vector.I2),  orientationVector.get(Vector.I1))*1000);

            Vector origin = new Vector(0, 0, 1);

            // iText locations carry 1 in the third coordinate, so subtracting (0,0,1) leaves
            // (x,y,0). With orientation (1,0,0) the cross product's z is -y, so a baseline at
            // y=700.4 gives -700.
            distPerpendicular = (int)(startLocation.subtract(origin)).cross(orientationVector).get(Vector.I3);

            // For horizontal text these projections are just the x coordinates of the baseline
            // start and end.
            distParallelStart = orientationVector.dot(startLocation);
            distParallelEnd  = orientationVector.dot(endLocation);
        }

        public void PrintDiagnostics(){
            System.out.println("Text (@" + startLocation + " -> " + endLocation + "): " + text);
            System.out.println("orientationMagnitude: " + orientationMagnitude);
            System.out.println("distPerpendicular: " + distPerpendicular);
            System.out.println("distParallel: " + distParallelStart);
        }

        /**
         * Two chunks share a line only when both the truncated angle and the truncated
         * perpendicular distance match exactly.
         */
        public boolean SameLine(TextChunk other){
            if (orientationMagnitude != other.orientationMagnitude){
                return false;
            }
            if (distPerpendicular != other.distPerpendicular){
                return false;
            }
            return true;
        }

        /**
         * A positive result is the gap from the other chunk's end to this chunk's start along the
         * line. A negative result means this chunk starts before the other ends.
         */
        public float DistanceFromEndOf(TextChunk other){
            float distance = distParallelStart - other.distParallelEnd;
            return distance;
        }

        /**
         * Orders chunks by angle, then by line, then by start position. `Collections.sort` uses
         * `compareTo` below, not this method.
         */
        public int CompareTo(TextChunk rhs) {
            if (this == rhs){
                return 0;
            }

            int rslt = CompareInts(orientationMagnitude, rhs.orientationMagnitude);

            if (rslt != 0){
                return rslt;
            }

            rslt = CompareInts(distPerpendicular, rhs.distPerpendicular);

            if (rslt != 0){
                return rslt;
            }

            rslt = distParallelStart < rhs.distParallelStart ?  -1 : 1;

            return rslt;
        }

        private int CompareInts(int first, int second){
            return (first == second)? 0: (first < second ) ? -1 : 1;
        }

        @Override
        public int compareTo(TextChunk o) {
            return 0;
        }
    }

    /**
     * `UndercontentCharacterSpacing` and `UndercontentHorizontalScaling` feed `GetStringWidth`;
     * the scaling is a percentage, divided by 100 there.
     */
    private float UndercontentCharacterSpacing = 0;

    private float UndercontentHorizontalScaling = 0;

    /**
     * Maps a font key to the first `DocumentFont` seen with it, so `GetRectangleFromText` can
     * measure glyph widths later.
     */
    private LinkedHashMap<String, DocumentFont> ThisPdfDocFonts;

    public LocTextExtractionStrategy(){
        ThisPdfDocFonts = new LinkedHashMap<String, DocumentFont>();
    }


    @Override
    public void beginTextBlock() {
    }

    @Override
    public void endTextBlock() {

    }

    /**
     * When set, `getResultantText` prints every chunk's diagnostics before sorting.
     */
    public static boolean DUMP_STATE = false;

    private boolean StartsWithSpace(String text)
    {
        if (text.length() == 0)
            return false;
        return (text.substring(0).equals(" "));
    }

    private boolean EndsWithSpace(String text) {
        if (text.length() == 0){
            return false;
        }

        return text.substring(text.length() - 1).equals(" ");
    }

    public float getUndercontentCharacterSpacing() {
        return UndercontentCharacterSpacing;
    }

    public void setUndercontentCharacterSpacing(float undercontentCharacterSpacing) {
        UndercontentCharacterSpacing = undercontentCharacterSpacing;
    }

    public float getUndercontentHorizontalScaling() {
        return UndercontentHorizontalScaling;
    }

    public void setUndercontentHorizontalScaling(float undercontentHorizontalScaling) {
        UndercontentHorizontalScaling = undercontentHorizontalScaling;
    }

    /**
     * Filled by `renderText` in render order. `getResultantText` sorts it in place, while
     * `GetTextLocations` reads a copy.
     */
    private List<TextChunk> locationalResult = new ArrayList<TextChunk>();

    @Override
    public void renderImage(ImageRenderInfo arg0) {

    }

    @Override
    public void renderText(TextRenderInfo renderInfo) {
        LineSegment segment = renderInfo.getBaseline();
        TextChunk location = new TextChunk(renderInfo.getText(), segment.getStartPoint(), segment.getEndPoint(), renderInfo.getSingleSpaceWidth());

        // The box is taken from the descent line's start and the ascent line's end, so it spans
        // from below the baseline to the top of the glyphs.
        location.PosLeft = renderInfo.getDescentLine().getStartPoint().get(0);
        location.PosRight = renderInfo.getAscentLine().getEndPoint().get(0);
        location.PosBottom = renderInfo.getDescentLine().getStartPoint().get(1);
        location.PosTop = renderInfo.getAscentLine().getEndPoint().get(1);
        // For example, an ascent line at y=709 over a baseline at y=700 gives 9.
        location.curFontSize = location.PosTop - segment.getStartPoint().get(1);

        String StrKey = renderInfo.getFont().getPostscriptFontName() + location.curFontSize;

        // Only the first font object stored for a key is kept, and later runs with the same name
        // and height reuse it.
        if (!ThisPdfDocFonts.containsKey(StrKey)) {
            ThisPdfDocFonts.put(StrKey, renderInfo.getFont());
        }

        location.FontIndex = StrKey;

        locationalResult.add(location);
    }

    @Override
    public String getResultantText(){

        if(DUMP_STATE) DumpState();

        Collections.sort(locationalResult);

        StringBuilder sb = new StringBuilder();
        TextChunk lastChunk = null;
        for (TextChunk chunk : locationalResult) {

            if (lastChunk == null){
                sb.append(chunk.text);
            } else {
                if (chunk.SameLine(lastChunk)){
                    // we only insert a blank space if the trailing character of the previous string wasn't a space, and the leading character of the current string isn't a space
                    float dist = chunk.DistanceFromEndOf(lastChunk);

                    // Text that starts more than one space width before the previous chunk's end
                    // still gets a separating space. For a forward gap with a space width of 3, a
                    // gap of 2 (over 1.5) adds a space while a gap of 1 does not.
                    if (dist < -chunk.charSpaceWidth){
                        sb.append(' ');
                    } else if (dist > chunk.charSpaceWidth/2f && !StartsWithSpace(chunk.text) && !EndsWithSpace(lastChunk.text)){
                        sb.append(' ');
                    }
                    sb.append(chunk.text);
                } else {
                    // A chunk that fails `SameLine` with its predecessor always starts a new
                    // output line.
                    sb.append('\n');
                    sb.append(chunk.text);
                }
            }
            lastChunk = chunk;
        }


        return sb.toString();
    }

    private void DumpState(){
        for (TextChunk location : locationalResult) {
            location.PrintDiagnostics();

        }
    }

    /**
     * Returns one rectangle per match, in line order, in page coordinates. Matches are searched
     * only within one line at a time, so text split across lines is not found.
     */
    public List<Rectangle>  GetTextLocations(String pSearchString){
        List<Rectangle> FoundMatches = new ArrayList<Rectangle>();


        StringBuilder sb = new StringBuilder();
        List<TextChunk> ThisLineChunks = new ArrayList<TextChunk>();
        boolean bStart = false;
        boolean bEnd = false;
        TextChunk FirstChunk = null;
        TextChunk LastChunk = null;
        String sTextInUsedChunks = "";

        // a null chunk at the end closes the last line, so it is searched too
        List<TextChunk> chunks = new ArrayList<TextChunk>(locationalResult);
        chunks.add(null);
        for (TextChunk chunk : chunks) {
            // We have to analyze line after line, so check if we already changed the line
            if (ThisLineChunks.size() > 0) {
                // A line is searched only once the next chunk leaves it, or when the null sentinel
                // arrives, using the text and chunks gathered so far.
                if (chunk == null || !chunk.SameLine(ThisLineChunks.get(ThisLineChunks.size()-1))) {

                    // Check if there are some matches at the line ****
                    if (sb.toString().indexOf(pSearchString) > -1) {
                        String sLine = sb.toString();
                        int iCount = 0;
                        int lPos = sLine.indexOf(pSearchString, 0);

                        // Now we have to count how much (this string will be at the line)
                        while(lPos > -1) {
                            iCount++;
                            if ((lPos + pSearchString.length()) > sLine.length()) {
                                break;
                            }
                            // Counting resumes after the end of each match, so matches do not
                            // overlap; "abab" searched for "ab" gives positions 0 and 2, so
                            // `iCount` is 2.
                            lPos = sLine.indexOf(pSearchString, (lPos + pSearchString.length()));
                        }

                        int curPos = 0;

                        // and now, search for every one of them
                        for (int i=1; i <= iCount; i++) {

                            String sCurrentText = "";
                            int iFromChar = 0;
                            int iToChar = 0;

                            // Look for the text we want
                            iFromChar = sLine.indexOf(pSearchString, curPos);

                            curPos = iFromChar;

                            // `iFromChar` and `iToChar` are inclusive indexes into the joined line
                            // text; for "ll" in "He"+"llo" they are 2 and 3.
                            iToChar = iFromChar + pSearchString.length() - 1;

                            sCurrentText = "";
                            sTextInUsedChunks = "";
                            FirstChunk = null;
                            LastChunk = null;

                            // Now we are getting the chunks of text we want (the one that have our searchvalue)
                            for (TextChunk chk : ThisLineChunks) {
                                sCurrentText = sCurrentText + chk.text;

                                // select which chunk is the one that begin with the searchvalue
                                if (!bStart) {
                                    // A chunk becomes the first chunk once the text joined so far
                                    // reaches `iFromChar`. In the example, "He" ends at index 1,
                                    // so "llo" (ending at 4) is picked.
                                    if ((sCurrentText.length() - 1) >= iFromChar) {
                                        FirstChunk = chk;
                                        bStart = true;
                                    }
                                }
                                // while we dont find the last one, we accumulate the text of the chunks selected
                                if (bStart & !bEnd) {
                                    sTextInUsedChunks = sTextInUsedChunks + chk.text;
                                }

                                // Here we take de last chunk
                                if (!bEnd) {
                                    // The same chunk can also be the last chunk, as "llo" is for
                                    // `iToChar` 3.
                                    if ((sCurrentText.length() - 1) >= iToChar) {
                                        LastChunk = chk;
                                        bEnd = true;
                                    }
                                }
                                // if we haven't started or ended we should continue looking for it
                                if (!(bStart & bEnd)) {
                                    continue;
                                }

                                // Get the rectangle which can be overlapped to the searched value
                                // (only when the chunks start with it; a match inside a chunk keeps the chunk text)
                                if (sTextInUsedChunks.startsWith(pSearchString) && sTextInUsedChunks.length() > pSearchString.length()) {
                                    // In the example, "llo" starts with "ll" and is longer, so it
                                    // is cut to "ll" before the rectangle is computed.
                                    sTextInUsedChunks = sTextInUsedChunks.substring(0, pSearchString.length());
                                }

                                if (sTextInUsedChunks.contains(pSearchString)) {
                                    FoundMatches.add(GetRectangleFromText(FirstChunk, LastChunk, pSearchString, sTextInUsedChunks, iFromChar, iToChar));
                                    curPos += pSearchString.length();
                                    bStart = false;
                                    bEnd = false;
                                    break;
                                }
                            }
                        }
                    }
                    // The builder and chunk list are reset so the next line is searched on its
                    // own.
                    sb = new StringBuilder();
                    ThisLineChunks.clear();
                }
            }

            if (chunk == null)
                break;
            ThisLineChunks.add(chunk);
            sb.append(chunk.text);
        }

        return FoundMatches;
    }

    /**
     * Sums, per character, (glyph width/1000 × size + character spacing) × scaling/100. For a
     * glyph width of 500, size 12, spacing 0 and scaling 100, each character adds 6.
     */
    private float GetStringWidth(String text, float curFontSize, float pSingleSpaceWidth, DocumentFont pFont){
        char[] chars = text.toCharArray();
        float totalWidth = 0.0f;
        float w = 0;
        for(char c : chars){
            w = pFont.getWidth(c)/1000f;
            totalWidth += (((w* curFontSize) + UndercontentCharacterSpacing) * UndercontentHorizontalScaling/100f);
        }
        return totalWidth;
    }

    private Rectangle GetRectangleFromText(TextChunk FirstChunk, TextChunk LastChunk, String pSearchString, String sTextinChunks, int iFromChar, int iToChar) {
        // This is the measured span of the used chunks on the page. It is divided by the
        // font-based width of their text to get a factor that converts computed widths into page
        // units.
        float LineRealWidth = LastChunk.PosRight - FirstChunk.PosLeft;
        // The last chunk's font and height are used to measure the whole text, even if the first
        // chunk used another font.
        float LineTextWidth = GetStringWidth(sTextinChunks, LastChunk.curFontSize, LastChunk.charSpaceWidth, ThisPdfDocFonts.get(LastChunk.FontIndex));
        // For example, a real width of 60 against a computed width of 50 gives 1.2, so 10 units of
        // text before the match become 12 page units.
        float TransformationValue = LineRealWidth / LineTextWidth;

        // Cut here the string we are looking for
        int iStart = sTextinChunks.indexOf(pSearchString);

        int length = 0;

        try {
            length = pSearchString.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int iEnd = iStart + length - 1;

        String sLeft = "";
        if (iStart == 0) {
            sLeft = "";
        } else {
            sLeft = sTextinChunks.substring(0, iStart);
        }

        String sRight = "";

        if (iEnd == sTextinChunks.length() - 1) {
            sRight = "";
        } else {
            sRight = sTextinChunks.substring(iEnd + 1, sTextinChunks.length() - iEnd - 1);
        }

        float LeftWidth = 0.0f;
        if (iStart > 0) {
            LeftWidth = GetStringWidth(sLeft, LastChunk.curFontSize, LastChunk.charSpaceWidth, ThisPdfDocFonts.get(LastChunk.FontIndex)) * TransformationValue;
        } else {
            LeftWidth = 0;
        }

        float RightWidth = 0.0f;
        if (iEnd < sTextinChunks.length() - 1) {
            RightWidth = GetStringWidth(sRight, LastChunk.curFontSize, LastChunk.charSpaceWidth, ThisPdfDocFonts.get(LastChunk.FontIndex)) * TransformationValue;
        } else {
            RightWidth = 0;
        }

        // The match's left edge is the first chunk's start plus the scaled width of the text
        // before the match. The right edge is the last chunk's end minus the scaled width of the
        // text after it.
        float LeftOffset = FirstChunk.distParallelStart + LeftWidth;
        float RightOffset = LastChunk.distParallelEnd - RightWidth;

        // The vertical extent comes only from the first chunk's descent and ascent lines.
        return(new Rectangle(LeftOffset, FirstChunk.PosBottom, RightOffset, FirstChunk.PosTop));

    }



}
