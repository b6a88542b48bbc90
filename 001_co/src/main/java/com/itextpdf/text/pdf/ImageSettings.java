/*
 * Carries the settings for a visible signature stamped into a PDF. These cover the image as raw
 * bytes or as an Image, the target rectangle, and one page or several pages. They also cover an
 * image-validation flag, the signature's content text, the signature field name and the rendering
 * mode. Both constructors mark the signature visible and fill every setting except the image and
 * one of the two page fields. The class is a plain holder whose getters return exactly what was
 * stored.
 */
package com.itextpdf.text.pdf;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;

import java.io.Serializable;

public class ImageSettings implements Serializable{

    private static final long serialVersionUID = 309065602069553158L;

    /* Signature visible */
    private boolean signVisible;
        
    /* Imagen a sellar en PDF */
    private byte[] byteImage;
    /**
     * No constructor sets this field; it stays null until setImage is called, and changing
     * byteImage never updates it.
     */
    private Image image;
    
    /* Rectangle a sellar en PDF */
    private Rectangle rectangle;
    
    /**
     * Número de Página donde se va a sellar el PDF.
     */
    private int signPage;
    
    /**
     * Holds the pages for the multi-page form. After the single-page constructor it is null, while
     * after the multi-page constructor signPage keeps its default 0. Callers therefore have to
     * check which of the two fields was filled.
     */
    private int[] signPages;

    /* Autenticación de imagen */
    private boolean imageValidation;
    
    /* Contenido de la firma */
    private String contentSignature;          
    
    /* Nombre del campo de firma y modo de renderizado */
    private String signFielName;
    private PdfSignatureAppearance.RenderingMode renderingSignature;

    public int[] getSignPages() {
        return signPages;
    }

    /**
     * Stores the caller's array reference as given, so later changes to that array show through
     * getSignPages.
     */
    public void setSignPages(int[] signPages) {
        this.signPages = signPages;
    }
    /**
     * Constructor con parametros para la firma con imagen en una sola página
     */
    public ImageSettings(String signFielName, byte[] byteImage, Rectangle rectangle, int signPage, boolean imageValidation, String contentSignature, PdfSignatureAppearance.RenderingMode renderingSignature) {
        // signVisible is forced to true here regardless of the arguments, and signPages is left
        // null.
        this.byteImage = byteImage;
        this.signVisible = true;
        this.rectangle = rectangle;
        this.signPage = signPage;
        this.imageValidation = imageValidation;
        this.contentSignature = contentSignature;
        this.signFielName = signFielName;
        this.renderingSignature = renderingSignature;
    }    

    /**
     * Constructor con parametros para la firma con imagen en varias páginas
     */
    public ImageSettings(String signFielName, byte[] byteImage, Rectangle rectangle, int[] signPages, boolean imageValidation, String contentSignature, PdfSignatureAppearance.RenderingMode renderingSignature) {
        // Same as the single-page form, except that signPages is filled and signPage stays 0.
        this.byteImage = byteImage;
        this.signVisible = true;
        this.rectangle = rectangle;
        this.signPages = signPages;
        this.imageValidation = imageValidation;
        this.contentSignature = contentSignature;
        this.signFielName = signFielName;
        this.renderingSignature = renderingSignature;
    }

    public PdfSignatureAppearance.RenderingMode getRenderingSignature() {
        return renderingSignature;
    }

    public void setRenderingSignature(PdfSignatureAppearance.RenderingMode renderingSignature) {
        this.renderingSignature = renderingSignature;
    }

    public boolean isSignVisible() {
        return signVisible;
    }

    /**
     * This is the only way to mark the signature as not visible, because both constructors set the
     * flag to true.
     */
    public void setSignVisible(boolean signVisible) {
        this.signVisible = signVisible;
    }
           
    public byte[] getByteImage() {
        return byteImage;
    }

    /**
     * Replaces only the raw bytes; an Image already set through setImage stays as it was.
     */
    public void setByteImage(byte[] byteImage) {
        this.byteImage = byteImage;
    }
    
    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
    
    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setRectangle(Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    public int getSignPage() {
        return signPage;
    }

    public void setSignPage(int signPage) {
        this.signPage = signPage;
    }

    public boolean isImageValidation() {
        return imageValidation;
    }

    public void setImageValidation(boolean imageValidation) {
        this.imageValidation = imageValidation;
    }
    
    public String getContentSignature() {
        return contentSignature;
    }

    public void setContentSignature(String contentSignature) {
        this.contentSignature = contentSignature;
    }

    public String getSignFielName() {
        return signFielName;
    }

    public void setSignFielName(String signFielName) {
        this.signFielName = signFielName;
    }
    
}
