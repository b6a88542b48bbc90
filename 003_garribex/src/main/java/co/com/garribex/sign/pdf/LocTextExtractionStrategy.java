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

/**
 * Collects positioned text chunks from a PDF page, rebuilds the text in reading order and finds
 * the rectangles where a search string appears.
 */
public class LocTextExtractionStrategy implements TextExtractionStrategy {

	//Variables de sobre-contenidos
	private float UndercontentCharacterSpacing = 0;
	/**
	 * Used as a percentage divisor in GetStringWidth; left at zero, every computed string width is
	 * zero.
	 */
	private float UndercontentHorizontalScaling = 100;
	
	//Fuentes usadas en el PDF, indexadas por nombre y tamano
	private LinkedHashMap<String, DocumentFont> ThisPdfDocFonts;

	public static boolean DUMP_STATE = false; // set to true for debugging

	/** a summary of all found text */
	private List<TextChunk> locationalResult = new ArrayList<TextChunk>();

	/**
	 * Creates a new text extraction renderer.
	 */
	public LocTextExtractionStrategy() {
		this.ThisPdfDocFonts = new LinkedHashMap<String, DocumentFont>();
	}

	/**
	 * @see com.itextpdf.text.pdf.parser.RenderListener#beginTextBlock()
	 */
	public void beginTextBlock() {
	}

	/**
	 * @see com.itextpdf.text.pdf.parser.RenderListener#endTextBlock()
	 */
	public void endTextBlock() {
	}

	/**
	 * Checks if the string starts with a space character
	 * 
	 * @param text
	 *            the string to test
	 * @return true if it starts with a space character, false otherwise
	 */
	private boolean StartsWithSpace(String text) {
		if (text.length() == 0)
			return false;
		return text.substring(0, 1).equals(" ");

	}

	/**
	 * Checks if the string ends with a space character
	 * 
	 * @param text
	 *            the string to test
	 * @return true if it ends with a space character, false otherwise
	 */
	private boolean EndsWithSpace(String text) {
		if (text.length() == 0)
			return false;
		return text.substring(text.length() - 1).equals(" ");
	}

	/**
	 * getter
	 */
	public float getUndercontentCharacterSpacing() {
		return UndercontentCharacterSpacing;
	}

	/**
	 * setter
	 */
	public void setUndercontentCharacterSpacing(float UndercontentCharacterSpacing) {
		this.UndercontentCharacterSpacing = UndercontentCharacterSpacing;
	}

	/**
	 * getter
	 */
	public float getUndercontentHorizontalScaling() {
		return UndercontentHorizontalScaling;
	}

	/**
	 * setter
	 */
	public void setUndercontentHorizontalScaling(float UndercontentHorizontalScaling) {
		this.UndercontentHorizontalScaling = UndercontentHorizontalScaling;
	}

	/**
	 * @see com.itextpdf.text.pdf.parser.RenderListener#renderImage(com.itextpdf.text.pdf.parser.ImageRenderInfo)
	 */
	public void renderImage(ImageRenderInfo imageRenderInfo) {
	}

	/**
	 * @see com.itextpdf.text.pdf.parser.RenderListener#renderText(com.itextpdf.text.pdf.parser.TextRenderInfo)
	 */
	public void renderText(TextRenderInfo renderInfo) {
		LineSegment segment = renderInfo.getBaseline();
		// Each chunk keeps its baseline plus the width of one space, used later to decide where
		// spaces go.
		TextChunk location = new TextChunk(renderInfo.getText(), segment.getStartPoint(), segment.getEndPoint(),
				renderInfo.getSingleSpaceWidth());

		// Asignar los datos de las coordenadas
		TextChunk chunk = location;
		/*
		PDF usa puntos como unidad de distancia:
		1 punto es 1/72o de pulgada.
		*/

		chunk.PosLeft = renderInfo.getDescentLine().getStartPoint().get(0);
		// Left and bottom come from the descent line's start, right and top from the ascent line's
		// end, so the box covers the full glyph height.
		chunk.PosRight = renderInfo.getAscentLine().getEndPoint().get(0);

		chunk.PosBottom = renderInfo.getDescentLine().getStartPoint().get(1);
		chunk.PosTop = renderInfo.getAscentLine().getEndPoint().get(1);

		// Font size is taken as the distance from baseline to ascent top, for example top 712 and
		// baseline 700 give 12.
		chunk.curFontSize = chunk.PosTop - segment.getStartPoint().get(1);

		// Guardar información de las fuentes usadas en el PDF
		String StrKey = renderInfo.getFont().getPostscriptFontName() + chunk.curFontSize;
		if (!ThisPdfDocFonts.containsKey(StrKey)) {
			ThisPdfDocFonts.put(StrKey, renderInfo.getFont());
		}
		chunk.FontIndex = StrKey;

		locationalResult.add(location);
	}

	/**
	 * Returns the result so far.
	 * 
	 * @return a String with the resulting text.
	 */
	public String getResultantText() {

		if (DUMP_STATE)
			DumpState();

		// Sorting uses compareTo: orientation, then line, then start position (reading order).
		Collections.sort(locationalResult);

		StringBuilder sb = new StringBuilder();
		TextChunk lastChunk = null;
		for (TextChunk chunk : locationalResult) {

			if (lastChunk == null)
				sb.append(chunk.text);
			else {
				if (chunk.SameLine(lastChunk)) {
					float dist = chunk.DistanceFromEndOf(lastChunk);

					// A strongly negative gap means the chunk starts before the previous one
					// ended, so a space is put in.
					if (dist < -chunk.charSpaceWidth)
						sb.append(' ');

					// insert a space if the trailing char of the previous
					// string wasn't a space, and the leading char of the
					// current string isn't a space
					if (dist > chunk.charSpaceWidth / 2.0f && !StartsWithSpace(chunk.text)
							&& !EndsWithSpace(lastChunk.text))
						sb.append(' ');

					sb.append(chunk.text);
				} else {
					// A change of orientation or of rounded perpendicular distance starts a new
					// line.
					sb.append('\n');
					sb.append(chunk.text);
				}
			}
			lastChunk = chunk;

		}
		return sb.toString();
	}

	private void DumpState() {
		for (TextChunk location : locationalResult) {
			location.PrintDiagnostics();
		}
	}

	/**
	 * Representa un fragmento de texto con coordenadas
	 */
	public class TextChunk implements Comparable<TextChunk> {
		/** the text of the chunk */
		protected String text;
		/** the starting location of the chunk */
		protected Vector startLocation;
		/** the ending location of the chunk */
		protected Vector endLocation;

		private float PosLeft;
		private float PosRight;
		private float PosTop;
		private float PosBottom;
		private float curFontSize;
		private String FontIndex;

		public float getPosLeft() {
			return PosLeft;
		}

		public void setPosLeft(float PosLeft) {
			this.PosLeft = PosLeft;
		}

		public float getPosRight() {
			return PosRight;
		}

		public void setPosRight(float PosRight) {
			this.PosRight = PosRight;
		}

		public float getPosTop() {
			return PosTop;
		}

		public void setPosTop(float PosTop) {
			this.PosTop = PosTop;
		}

		public float getPosBottom() {
			return PosBottom;
		}

		public void setPosBottom(float PosBottom) {
			this.PosBottom = PosBottom;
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

		public void setFontIndex(String FontIndex) {
			this.FontIndex = FontIndex;
		}

		/** unit vector in the orientation of the chunk */
		protected Vector orientationVector;
		/** the orientation as a scalar for quick sorting */
		protected int orientationMagnitude;
		/** perpendicular distance to the orientation unit vector (i.e. the Y position in an unrotated coordinate system) we round to the nearest integer to handle the fuzziness of comparing
		 * floats */
		protected int distPerpendicular;
		/** distance of the start of the chunk parallel to the orientation unit vector (i.e. the X position in an unrotated coordinate system) */
		protected float distParallelStart;
		/** distance of the end of the chunk parallel to the orientation unit vector (i.e. the X position in an unrotated coordinate system) */
		protected float distParallelEnd;
		/** the width of a single space character in the font of the chunk */
		protected float charSpaceWidth;

		/** Constructor */
		public TextChunk(String string, Vector startLocation, Vector endLocation, float charSpaceWidth) {
			this.text = string;
			this.startLocation = startLocation;
			this.endLocation = endLocation;
			this.charSpaceWidth = charSpaceWidth;

			Vector oVector = endLocation.subtract(startLocation);
			// A zero-length baseline gets a unit X direction so normalize does not divide by zero.
			if (oVector.length() == 0) {
				oVector = new Vector(1, 0, 0);
			}
			orientationVector = oVector.normalize();
			// Angle in milliradians truncated to int, so chunks with almost the same direction
			// compare as equal.
			orientationMagnitude = (int) (Math.atan2(orientationVector.get(Vector.I2), orientationVector.get(Vector.I1)) * 1000);

			// the two vectors we are crossing are in the same plane, so the result will be purely
			// in the z-axis (out of plane) direction, so we just take the I3 component of the
			// crossproduct
			Vector origin = new Vector(0, 0, 1);
			// Truncated to int so that small float differences still put chunks on the same line.
			distPerpendicular = (int) (startLocation.subtract(origin)).cross(orientationVector).get(Vector.I3);

			distParallelStart = orientationVector.dot(startLocation);
			distParallelEnd = orientationVector.dot(endLocation);
		}

		public void PrintDiagnostics() {
			System.out.println("Text (@" + startLocation + " -> " + endLocation + "): " + text);
			System.out.println("orientationMagnitude: " + orientationMagnitude);
			System.out.println("distPerpendicular: " + distPerpendicular);
			System.out.println("distParallel: " + distParallelStart);
		}

		/**
		 * Computes is a <CODE>TextChunk</CODE> is on the same line as this one
		 * 
		 * @param as
		 *            the <CODE>TextChunk</CODE> to compare with this instance
		 * @return true if the <CODE>TextChunk</CODE> is on the same line as
		 *         this one, otherwise false
		 */
		public boolean SameLine(TextChunk as) {
			// Two chunks are on the same line only when both the integer orientation and the
			// integer perpendicular distance match.
			if (orientationMagnitude != as.orientationMagnitude)
				return false;

			if (distPerpendicular != as.distPerpendicular)
				return false;

			return true;
		}

		/**
		 * Computes the distance between the end of 'other' and the beginning of this <CODE>TextChunk</CODE> in the direction of this <CODE>TextChunk</CODE>
		 * 
		 * @param other
		 *            the <CODE>TextChunk</CODE> to compare to this instance
		 * @return the distance between the end of 'other' and the beginning of this <CODE>TextChunk</CODE>
		 */
		public float DistanceFromEndOf(TextChunk other) {
			float distance = distParallelStart - other.distParallelEnd;
			return distance;
		}

		/**
		 * Compares based on orientation, perpendicular distance, then parallel distance
		 * 
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int CompareTo(TextChunk rhs) {
			// Orders by orientation, then line, then start position; compareTo uses it for sorting.
			if (this == rhs)
				return 0; // not really needed, but just in case

			int rslt = CompareInts(orientationMagnitude, rhs.orientationMagnitude);
			if (rslt != 0)
				return rslt;

			rslt = CompareInts(distPerpendicular, rhs.distPerpendicular);
			if (rslt != 0)
				return rslt;

			// note: it's never safe to check floating point numbers for
			// equality,
			// but if two chunks are truly
			// on the same line, their distance from the start of the line
			// should be exactly the same
			// in all 3 cases
			rslt = Float.compare(distParallelStart, rhs.distParallelStart);
			return rslt;
		}

		/**
		 * @param int1
		 *            an integer to compare
		 * @param int2
		 *            another integer to compare
		 * @return -1 is the first integer is smaller, 0 if they are equal or 1 if the
		 *         first integer is larger
		 */
		private int CompareInts(int int1, int int2) {
			return int1 == int2 ? 0 : int1 < int2 ? -1 : 1;
		}

		@Override
		public int compareTo(TextChunk o) {
			// This is the Comparable method used by Collections.sort.
			return CompareTo(o);
		}
	}

	/**
	 * Obtiene la ubicación del texto encontrado Retorna una lista de
	 * rectángulos que contiene la información de las cordenadas de un texto
	 * 
	 * @param pSearchString
	 * @return List&lt;Rectangle&gt;
	 */
	public List<Rectangle> GetTextLocations(String pSearchString) {
		// Works on chunks in their stored order and checks each line once the next line begins
		// or the chunks end (a null chunk closes the last line).
		List<Rectangle> FoundMatches = new ArrayList<Rectangle>();

		StringBuilder sb = new StringBuilder();
		List<TextChunk> ThisLineChunks = new ArrayList<TextChunk>();
		int curPos = 0;

		boolean bStart = false;
		boolean bEnd = false;

		TextChunk FirstChunk = null;
		TextChunk LastChunk = null;

		String sTextInUsedChunks = "";
		// where FirstChunk's text starts in the line
		int iChunkStart = 0;

		List<TextChunk> chunks = new ArrayList<TextChunk>(locationalResult);
		chunks.add(null);
		for (TextChunk chunk : chunks) {
			if ((ThisLineChunks.size() > 0) && (chunk == null || !(chunk.SameLine(ThisLineChunks.get(ThisLineChunks.size() - 1))))) {
				if (sb.toString().indexOf(pSearchString) > -1) {
					String sLine = sb.toString();
					int iCount = 0;
					int lPos = 0;

					// Counts non-overlapping matches, for example "aa" in "aaaa" gives 2.
					lPos = sLine.indexOf(pSearchString, 0);
					while(lPos > -1) {						
						iCount++;
						
						if (lPos + pSearchString.length() > sLine.length())
							break;
						
						lPos += pSearchString.length();
						
						lPos = sLine.indexOf(pSearchString, lPos);
					}
					curPos = 0;

					for (int i = 1; i <= iCount; i++) {
						String sCurrentText = "";
						int iFromChar = 0;
						int iToChar = 0;

						// Each match is located again from curPos, which is moved past the
						// previous match after each hit.
						iFromChar = sLine.indexOf(pSearchString, curPos);
						curPos = iFromChar;
						// Inclusive end index, for example a 5-character match at index 3 ends at
						// 7.
						iToChar = iFromChar + pSearchString.length() - 1;

						sCurrentText = "";
						sTextInUsedChunks = "";

						FirstChunk = null;
						LastChunk = null;

						for (TextChunk chk : ThisLineChunks) {

							sCurrentText += chk.text;
							// First chunk whose accumulated text reaches the match start; bStart
							// and bEnd are only reset after a match is found.
							if (!(bStart) && (sCurrentText.length() - 1 >= iFromChar)) {
								FirstChunk = chk;
								iChunkStart = sCurrentText.length() - chk.text.length();
								bStart = true;
							}
							if (bStart & !(bEnd))
								sTextInUsedChunks += chk.text;

							if (!(bEnd) && (sCurrentText.length() - 1 >= iToChar)) {
								LastChunk = chk;
								bEnd = true;
							}

							if (bStart & bEnd) {
								FoundMatches.add(GetRectangleFromText(FirstChunk, LastChunk, pSearchString,
										sTextInUsedChunks, iFromChar - iChunkStart, iToChar - iChunkStart));
								// Advances the search start past this match so the next indexOf
								// finds the following one.
								curPos += pSearchString.length();
								bStart = false;
								bEnd = false;
								break;

							}
						}
					}
				}

				// The line buffer and chunk list are reset only at a line change, before the
				// current chunk is added.
				sb = new StringBuilder();
				ThisLineChunks.clear();
			}
			if (chunk == null)
				break;
			ThisLineChunks.add(chunk);
			sb.append(chunk.text);
		}

		return FoundMatches;
	}

	private float GetStringWidth(String str, float curFontSize, float pSingleSpaceWidth, DocumentFont pFont) {
		// Se obtiene el ancho de fuente del objeto del tipo fuente
		// con el método: pFont.getWidth()

		float totalWidth = 0;
		char[] chars = str.toCharArray();
		float w = 0;

		for (char c : chars) {
			// Font glyph widths are in thousandths of text space, so 500 at size 12 gives 6 points
			// before spacing and scaling.
			w = pFont.getWidth(c) / 1000f;
			// Horizontal scaling is a percentage: at 100 the width is unchanged, and at 0 every
			// width is 0.
			totalWidth += ((w * curFontSize + UndercontentCharacterSpacing)
					* UndercontentHorizontalScaling / 100f);
		}

		return totalWidth;
	}

	/**
	 * Obtiene la cordenadas sobre el texto encontrado
	 * 
	 * @param FirstChunk
	 * @param LastChunk
	 * @param pSearchString
	 * @param sTextinChunks
	 * @param iFromChar
	 * @param iToChar
	 * @return Rectangle
	 */
	private Rectangle GetRectangleFromText(TextChunk FirstChunk, TextChunk LastChunk, String pSearchString,
			String sTextinChunks, int iFromChar, int iToChar) {
		float LineRealWidth = LastChunk.PosRight - FirstChunk.PosLeft;
		float LineTextWidth = GetStringWidth(sTextinChunks, LastChunk.curFontSize, LastChunk.charSpaceWidth,
				ThisPdfDocFonts.get(LastChunk.FontIndex));
		// Ratio of measured width to computed width, used to scale the left and right trimmed
		// widths into page units.
		float TransformationValue = LineRealWidth / LineTextWidth;
		// iFromChar is the match's index in the joined chunk text, so a second match in the same
		// chunk is not taken for the first.
		int iStart = sTextinChunks.indexOf(pSearchString, iFromChar);

		int length = 0;
		try {
			length = pSearchString.length();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int iEnd = iStart + length - 1;

		String sLeft = "";
		if (iStart == 0)
			sLeft = "";
		else
			sLeft = sTextinChunks.substring(0, iStart);

		String sRight = "";
		if (iEnd == (sTextinChunks.length()) - 1)
			sRight = "";
		else
			sRight = sTextinChunks.substring(iEnd + 1);
		
		float LeftWidth = 0;
		if (!(iStart <= 0)) {
			LeftWidth = GetStringWidth(sLeft, LastChunk.curFontSize, LastChunk.charSpaceWidth,
					ThisPdfDocFonts.get(LastChunk.FontIndex));
			LeftWidth *= TransformationValue;
		}

		float RightWidth = 0;
		if (!(iEnd >= ((sTextinChunks.length()) - 1))) {
			RightWidth = GetStringWidth(sRight, LastChunk.curFontSize, LastChunk.charSpaceWidth,
					ThisPdfDocFonts.get(LastChunk.FontIndex));
			RightWidth *= TransformationValue;
		}

		// The match box is shrunk from the chunks' edges by the scaled widths of the text before
		// and after the match.
		float LeftOffset = FirstChunk.distParallelStart + LeftWidth;
		float RightOffset = LastChunk.distParallelEnd - RightWidth;

		return new Rectangle(LeftOffset, FirstChunk.PosBottom, RightOffset, FirstChunk.PosTop);
	}
}
