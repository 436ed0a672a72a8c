package br.com.alvonia.gedi.structs;

import br.com.alvonia.gedi.enums.GEDI_PRNTR_e_Alignment;

/**
 * Representa as configurações de impressão de uma imagem
 *
 */
public class GEDI_PRNTR_st_PictureConfig {
    /**
     * Fields are public and mutable; use clone() when a caller must not see later changes.
     */
    public GEDI_PRNTR_e_Alignment alignment;
    public int offset;
    public int width;
    public int height;

    /**
     * Construtor com os valores default:<br/>
     * alignement = GEDI_PRNTR_e_Alignment.LEFT <br/>
     * offset = 0 <br/>
     * width = 0 <br/>
     * height = 0 <br/>
     */
    public GEDI_PRNTR_st_PictureConfig() {
        alignment = GEDI_PRNTR_e_Alignment.LEFT;
        offset = 0;
        width = 0;
        height = 0;
    }

    /**
     * Construtor com o parâmetros de alignement
     *
     * @param alignment
     */
    public GEDI_PRNTR_st_PictureConfig(GEDI_PRNTR_e_Alignment alignment) {
        // offset, width and height keep Java's default of 0, the same as the no-argument
        // constructor, but alignment is taken as given, null included.
        this.alignment = alignment;
    }

    /**
     * Construtor com os parâmetros informados
     *
     * @param alignment tipo de alinhamento.
     * @param offset    qunatidades de pixels a partir do inicio do papel para imprimir .
     * @param width     largura máxima de dados a ser impresso.
     * @param height    altura máxima de dados a ser impresso.
     */
    public GEDI_PRNTR_st_PictureConfig(GEDI_PRNTR_e_Alignment alignment, int offset, int width, int height) {
        this.alignment = alignment;
        this.offset = offset;
        this.width = width;
        this.height = height;
    }

    @Override
    public GEDI_PRNTR_st_PictureConfig clone() {
        // Builds a new instance instead of calling super.clone(), so the class needs no Cloneable
        // and no CloneNotSupportedException can occur.
        return new GEDI_PRNTR_st_PictureConfig(this.alignment, this.offset, this.width, this.height);
    }
}
