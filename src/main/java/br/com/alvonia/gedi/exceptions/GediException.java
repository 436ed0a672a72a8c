package br.com.alvonia.gedi.exceptions;

import br.com.alvonia.gedi.enums.GEDI_e_Ret;

/**
 * Classe generica que contem todos os codigos de retorno de erro da classe Gedi.
 *
 */
public class GediException extends Exception
{
    /** O Codigo de Retorno **/
    protected GEDI_e_Ret mErrorCode;

    /**
     * Construtor basico padrao para {@code GediException}.
     *
     * @param errorCode Codigo de Retorno da Exception.
     * @see GediException#GediException(GEDI_e_Ret)
     */
    public GediException(int errorCode)
    {
        // Every int constructor ends up in the three-argument int constructor, which turns the
        // code into a GEDI_e_Ret.
        this(errorCode, null, null);
    }

    /**
     * Construtor para {@code GediException}.
     *
     * @param errorCode Codigo de Retorno da Exception.
     * @param message   Mensagem (opcional)
     * @see GediException#GediException(GEDI_e_Ret, String)
     */
    public GediException(int errorCode, String message)
    {
        this(errorCode, message, null);
    }

    /**
     * Construtor para {@code GediException}.
     *
     * @param errorCode Codigo de Retorno da Exception.
     * @param message   Mensagem (opcional)
     * @param cause     Causa Original (opcional)
     * @see GediException#GediException(GEDI_e_Ret, String, Throwable)
     */
    public GediException(int errorCode, String message, Throwable cause)
    {
        super(message, cause);
        // The int code is converted through GEDI_e_Ret.valueOf(int), so both constructor families
        // store the same enum type and getErrorCode never exposes the raw int.
        mErrorCode = GEDI_e_Ret.valueOf(errorCode);
    }

    /**
     * Construtor para {@code GediException}.
     *
     * @param errorCode Codigo de Retorno da Exception.
     * @param cause     Causa Original (opcional)
     * @see GediException#GediException(GEDI_e_Ret, Throwable)
     */
    public GediException(int errorCode, Throwable cause)
    {
        this(errorCode, null, cause);
    }

    /**
     * Construtor basico padrao para {@code GediException}.
     *
     * @param errorCode Codigo de Retorno da Exception.
     * @see GediException#GediException(GEDI_e_Ret)
     */
    public GediException(GEDI_e_Ret errorCode)
    {
        this(errorCode, null, null);
    }

    /**
     * Construtor para {@code GediException}.
     *
     * @param errorCode Codigo de Retorno da Exception.
     * @param message   Mensagem (opcional)
     * @see GediException#GediException(GEDI_e_Ret, String)
     */
    public GediException(GEDI_e_Ret errorCode, String message)
    {
        this(errorCode, message, null);
    }

    /**
     * Construtor para {@code GediException}.
     *
     * @param errorCode Codigo de Retorno da Exception.
     * @param message   Mensagem (opcional)
     * @param cause     Causa Original (opcional)
     * @see GediException#GediException(GEDI_e_Ret, String, Throwable)
     */
    public GediException(GEDI_e_Ret errorCode, String message, Throwable cause)
    {
        // Message and cause go to Exception unchanged, so getMessage and getCause return exactly
        // what was passed, null included.
        super(message, cause);
        mErrorCode = errorCode;
    }

    /**
     * Construtor para {@code GediException}.
     *
     * @param errorCode Codigo de Retorno da Exception.
     * @param cause     Causa Original (opcional)
     * @see GediException#GediException(GEDI_e_Ret, Throwable)
     */
    public GediException(GEDI_e_Ret errorCode, Throwable cause)
    {
        this(errorCode, null, cause);
    }

    /**
     * Retorna o Codigo de Retorno da Exception.
     *
     * @return o Codigo de Retorno da Exception
     */
    public GEDI_e_Ret getErrorCode()
    {
        return mErrorCode;
    }

    /**
     * Retorna uma representacao textual.
     *
     * @return uma representacao textual
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // The class literal is used, not getClass(), so subclasses also print as "GediException".
        sb.append(GediException.class.getSimpleName()).append("(").append(mErrorCode).append(")");

        // A null message or cause is left out, for example "GediException(X)" or
        // "GediException(X); Message: m; Cause: c".
        if (getMessage() != null)
        {
            sb.append("; Message: ").append(getMessage());
        }

        if (getCause() != null)
        {
            sb.append("; Cause: ").append(getCause());
        }

        return sb.toString();
    }

}// GediException
