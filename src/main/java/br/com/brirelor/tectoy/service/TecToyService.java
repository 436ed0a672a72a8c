/*
 * Gives one object per device over its peripherals: embedded printer, cash drawer, cutter,
 * customer display, barcode scanner, NFC, status lamp, network scale, weighing channel, depth
 * camera and face recognition. The Dispositivo passed to the constructor is fixed for the object's
 * life and decides, in nearly every method, which path runs or whether a TecToyException with a
 * negative code is thrown instead. Printing goes either through the USB Control (K2) or as raw
 * data to the printer service bound at construction, while NFC uses a polling thread on the bound
 * Mifare service (K2) or Android NFC intents otherwise. Service handles arrive asynchronously
 * through ServiceConnection callbacks and are kept in fields, so methods that use them need the
 * bind to have completed, and the scale methods need iniciarBalanca to have opened the socket
 * first. Face images are rotated, saved as JPEG and uploaded through Retrofit, with results
 * delivered to callbacks.
 */
package br.com.brirelor.tectoy.service;

import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import br.com.brirelor.tectoy.CorLed;
import br.com.brirelor.tectoy.Dispositivo;
import br.com.brirelor.tectoy.StatusImpressora;
import br.com.brirelor.tectoy.TecToyCameraProfundidadeCallback;
import br.com.brirelor.tectoy.TecToyException;
import br.com.brirelor.tectoy.TecToyNfcCallback;
import br.com.brirelor.tectoy.TecToyReconhecimentoFacialCallback;
import br.com.brirelor.tectoy.TecToyScannerCallback;
import br.com.brirelor.tectoy.TectoyBalancaCallback;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import com.sunmi.idcardservice.IDCardService;
import com.sunmi.idcardservice.MifareService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sunmi.statuslampmanager.IStateLamp;

import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TecToyService implements TecToyServices {

    /**
     * Values held in sunmiPrinter: it starts at CheckSunmiPrinter, becomes FoundSunmiPrinter or
     * NoSunmiPrinter once the bind result or the hasPrinter check arrives, and LostSunmiPrinter
     * after a disconnect or deInitSunmiPrinterService.
     */
    public static int NoSunmiPrinter = 0;              // indicator for none printer
    public static int CheckSunmiPrinter = 1;           // indicator for printer being detected
    public static int FoundSunmiPrinter = 2;           // indicator for printer found
    public static int LostSunmiPrinter = 3;            // indicator for printer loss
    /**
     * Group-separator byte that opens the four-byte image header built by printBitmap.
     */
    private static final byte GS = 0x1D;
    /**
     * Used to bind the printer, lamp and ID-card services, read the USB device list, get the NFC
     * adapter and locate the picture storage directory.
     */
    private final Context ctx;
    /**
     * Chosen once at construction; every device-specific branch compares against it, so it also
     * decides which optional fields (scanner, control) are non-null.
     */
    private final Dispositivo iDevice;
    /**
     * Paired with binaryArray by position: the nibble pattern at index i of binaryArray maps to
     * the character at index i here, so "1010" at index 10 maps to 'A'.
     */
    private static final String hexStr = "0123456789ABCDEF";
    private static final String[] binaryArray = { "0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100", "1101", "1110","1111" };
    /**
     * Created only for V2_PRO, L2s, L2Ks, K2 and K2_MINI; on other devices it stays null and the
     * scanner methods throw -530.
     */
    private TecToyServiceScan scanner = null;
    /**
     * Set only by the non-K2 path of iniciarNFC; onResume and onPause dereference it, so they need
     * that call first.
     */
    private NfcAdapter nfcAdapter = null;
    /**
     * Socket and both streams are opened together by iniciarBalanca and used by the scale methods,
     * which check socket and output before writing.
     */
    private Socket socket = null;
    private DataOutputStream output = null;
    private DataInputStream input = null;
    /**
     * Created and connected only for K2; every K2 print, cut and status path sends through it.
     */
    private Control control = null;
    /**
     * Written by createImageFile and read right afterwards by the biometric upload methods to
     * build the multipart file part.
     */
    private String currentPhotoPath = "";

    // check the internal printer
    public int sunmiPrinter = CheckSunmiPrinter;

    // sunmi printer service
    private SunmiPrinterService sunmiPrinterService;

    /**
     * Passed to InnerPrinterManager both to bind and to unbind; onConnected stores the service
     * handle and then asks the manager whether a printer is present, which sets sunmiPrinter.
     */
    private InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        public void onConnected(SunmiPrinterService service) {
            sunmiPrinterService = service;
            checkSunmiPrinterService(service);
        }

        @Override
        public void onDisconnected() {
            // Clearing the handle makes later non-K2 print calls fail at the null reference until
            // a new connection arrives.
            sunmiPrinterService = null;
            sunmiPrinter = LostSunmiPrinter;
        }
    };

    // led service
    private static IStateLamp stateLamp;

    /**
     * Bound in the constructor only for K2 and K2_MINI; the result goes into the static stateLamp,
     * so it is shared by every instance of this class.
     */
    private ServiceConnection conLed = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IStateLamp lamp;
            if (service == null) {
                lamp = null;
            } else {
                // A binder in the same process yields its local interface directly; otherwise a
                // Stub.Proxy wraps the binder for remote calls.
                IInterface localInterface = service.queryLocalInterface("com.sunmi.statuslampmanager.IStateLamp");
                lamp = localInterface instanceof IStateLamp ? (IStateLamp) localInterface : new IStateLamp.Stub.Proxy(service);
            }
            stateLamp = lamp;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateLamp = null;
        }
    };

    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                sunmiPrinterService.sendRAWData(new byte[]{}, null);
                sunmiPrinterService.sendRAWData(new byte[]{}, null);
                sunmiPrinterService.sendRAWData(new byte[]{}, null);

                sunmiPrinterService.printerInit(null);
            } catch (RemoteException ex) {
                throw new TecToyException(-400, "Erro ao configurar impressora embarcada");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sunmiPrinterService = null;
        }
    };


    /**
     * Given to control.connect in the constructor for K2; both outcomes are only logged, so a
     * failed USB connection does not stop construction.
     */
    private ConnectCallback USBCommcallback = new ConnectCallback() {
        @Override
        public void onSuccess() {
            Log.d("TECTOY", "Comunicação iniciada com sucesso");
        }

        @Override
        public void onfailed() {
            Log.e("TECTOY", "Erro ao iniciar comunicação");
        }
    };

    // Sunmi K2 hardware services conection [ NFC ]
    private IDCardService mIdCardService;
    /**
     * Filled by mConnectionK2 once the ID-card service connects and read by the polling thread on
     * each pass; cleared on disconnect, which ends that thread.
     */
    private MifareService mMifareService;

    /**
     * Bound from iniciarNFC on K2 only. On connect it resolves the binder to IDCardService,
     * fetches its MifareService and starts the polling thread; any exception there is printed and
     * the thread is not started.
     */
    private ServiceConnection mConnectionK2 = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                Log.d("TECTOY", "Serviço NFC K2 iniciado");
                IDCardService idCardService;
                if (service == null) {
                    idCardService = null;
                } else {
                    IInterface localInterface = service.queryLocalInterface("com.sunmi.idcardservice.IDCardServiceAidl");
                    idCardService = localInterface instanceof IDCardService ? (IDCardService) localInterface : new IDCardService.Stub.Proxy(service);
                }
                mIdCardService = idCardService;
                Log.d("TECTOY", "NFC K2 id card conectado");

                // Without an ID-card service no Mifare service is requested and no polling starts.
                if (mIdCardService != null) {
                    mMifareService = mIdCardService.getMifareService();
                    Log.d("TECTOY", " NFC K2 solicitando Mifare card");
                    leituraNFCK2();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("TECTOY", "service disconnect.");
            mMifareService = null;
            mIdCardService = null;
        }
    };


    /**
     * Callbacks live in fields because results arrive later on other threads or network callbacks;
     * each is replaced by the latest setter call.
     */
    TecToyNfcCallback nfcCallback;
    TectoyBalancaCallback balancaCallback;
    TecToyReconhecimentoFacialCallback callbackBiometria;


    /**
     * Last tag seen in an NFC intent; escreverNFC writes to it and throws -542 while it is null.
     */
    private Tag tag;
    /**
     * True when the last intent carried no NDEF messages, which makes readFromIntent report an
     * empty value.
     */
    private boolean isTag;
    private IntentFilter[] intentFilter;

    /**
     * Created once here but opened and closed within each lerPeso call.
     */
    private BalancaUranoComunicacao balancaUranoComunicacao;

    /**
     * Binding the printer service comes first and completes asynchronously, so sunmiPrinterService
     * may still be null when the constructor returns; the scanner, USB control and lamp bind then
     * depend only on iDevice.
     */
    public TecToyService(Context ctx, Dispositivo iDevice) {
        this.ctx = ctx;
        this.iDevice = iDevice;

        initSunmiPrinterService(ctx);

        if (Dispositivo.V2_PRO == iDevice || Dispositivo.L2s == iDevice || Dispositivo.L2Ks == iDevice || Dispositivo.K2 == iDevice || Dispositivo.K2_MINI == iDevice) {
            this.scanner = new TecToyServiceScan(ctx);
        }

        // Only K2 drives its printer over USB through Control; every other device prints through
        // the bound printer service.
        if(Dispositivo.K2 == iDevice) {
            this.control = new UsbControl();
            this.control.connect(this.ctx, USBCommcallback);
        }

        if(Dispositivo.K2 == iDevice || Dispositivo.K2_MINI == iDevice) {
            // Bind service
            Intent intent = new Intent();
            intent.setPackage("com.sunmi.statuslampmanager");
            intent.setAction("com.sunmi.statuslamp.service");
            ctx.bindService(intent, conLed, Context.BIND_AUTO_CREATE);
        }

        balancaUranoComunicacao = new BalancaUranoComunicacao();
    }

    private void setNfcCallback(TecToyNfcCallback callback) {
        this.nfcCallback = callback;
    }

    private void setBalancaCallback(TectoyBalancaCallback callback) {
        this.balancaCallback = callback;
    }

    private void setCallbackBiometria(TecToyReconhecimentoFacialCallback callbackBiometria) {
        this.callbackBiometria = callbackBiometria;
    }

    /**
     * Starts a background thread that polls the Mifare service once a second for a card, reads
     * text from consecutive blocks starting at block 4, hands the joined text to nfcCallback, then
     * waits until the card leaves before polling again. The loop ends only when mMifareService
     * becomes null or a RemoteException or InterruptedException occurs.
     */
    private void leituraNFCK2() {
        new Thread() {

            @Override
            public void run() {
                super.run();
                String result = "";
                while (true) {
                    try {
                        result = "";
                        sleep(1000);
                        // Copying the field keeps this pass on one service instance even if the
                        // disconnect callback clears the field meanwhile; a null here stops the
                        // thread.
                        MifareService mifare = mMifareService;
                        if (mifare == null) return;
                        byte[] type = new byte[1];
                        byte[] uid = new byte[4];
                        // A zero result means a card was activated; type and uid are filled by the
                        // service and not used further here.
                        int activate_result = mifare.activate(type, uid);
                        if (activate_result == 0) {
                            // Up to 16 blocks, numbers 4 through 19, are authenticated and read in
                            // order; the loop stops early at a terminator byte after the start
                            // marker, an empty block or a failed read.
                            for (int i = 0; i < 16; i++) {
                                byte[] key = new byte[10];

                                // Only the first six bytes of the ten-byte key buffer are set, all
                                // to 0xFF; the authentication result is logged but not checked, so
                                // reading goes on regardless.
                                key[0] = (byte)0xFF;
                                key[1] = (byte)0xFF;
                                key[2] = (byte)0xFF;
                                key[3] = (byte)0xFF;
                                key[4] = (byte)0xFF;
                                key[5] = (byte)0xFF;

                                Log.d("BRIRELOR-rfAuth", String.valueOf(mifare.authenticate(i + 4, key)));
                                byte[] data = new byte[17];
                                // readBlock fills the 17-byte buffer and returns 0 on success; any
                                // other value ends the block loop with whatever text has been
                                // gathered so far.
                                int success = mifare.readBlock(i + 4, data);
                                if (success == 0) {
                                    // indexOf returns 0 when the byte is missing, so a marker
                                    // counts as present only past index 0. With 0x02 at index 3
                                    // and 0xFE at index 10, the characters at indexes 5 through 9
                                    // are appended and reading stops.
                                    if (indexOf(data,(byte)0x02) > 0) {

                                        if (indexOf(data,(byte)0xFE) > 0) {
                                            result += new String(data).substring(indexOf(data,(byte)0x02)+2, indexOf(data,(byte)0xFE));
                                            break;
                                        } else {
                                            Log.d("BRIRELOR" , "NO SEGUNDO CASO");
                                            // Without a terminator the text runs from two past the
                                            // marker to the end of the block and the next block is
                                            // read.
                                            result += new String(data).substring(indexOf(data,(byte)0x02)+2);
                                        }
                                    } else {
                                        // A block starting with 0 ends reading unless byte 6 is
                                        // non-zero, in which case that block is skipped and the
                                        // next one is read.
                                        if (data[0] == 0) {
                                            if (data[6] != 0) continue;
                                            break;
                                        }

                                        // Continuation blocks contribute everything before the
                                        // 0xFE terminator, or the whole block when none is found
                                        // past index 0; unlike the marker case, a terminator here
                                        // does not stop the loop.
                                        if (indexOf(data,(byte)0xFE) > 0) {
                                            result += new String(data).substring(0, indexOf(data,(byte)0xFE));
                                        } else {
                                            result += new String(data);
                                        }
                                    }
                                } else break;
                            }

                            // nfcCallback is set by iniciarNFC in the same call that binds this
                            // service; the result can be empty when the first read failed.
                            nfcCallback.retornarValor(result);
                            // After halting, the loop below keeps re-activating until the card is
                            // gone, so a card held on the reader produces a single callback.
                            mifare.halt();

                            // wait until the card leaves the reader
                            while (mifare.activate(type, uid) == 0) {
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }.start();
    }

    /**
     * Linear search for the first position of value; returns 0 both when the value sits at index 0
     * and when it is absent, which is why callers test for greater than 0.
     */
    private int indexOf(byte[] ba, byte value) {
        for (int i = 0; i < ba.length; i++) {
            if (ba[i] == value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Handles only the TAG, TECH and NDEF discovered actions; any other intent is ignored. With
     * NDEF messages present, the payload of the first record of the first message is decoded with
     * the platform charset and its first three characters dropped before reaching nfcCallback;
     * with none, a one-slot placeholder array produces a single callback with an empty string.
     */
    private void readFromIntent(Intent intent) throws IOException, FormatException {
        Log.d("TECTOY" ,"ReadFromIntent");
        String action = intent.getAction();

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            isTag = false;
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // The placeholder has length 1, so the loop below runs exactly once and takes the
            // isTag branch.
            if (rawMessages == null) {
                rawMessages = new Parcelable[1];
                tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                isTag = true;
            }

            NdefMessage[] ndefMessages = new NdefMessage[rawMessages.length];

            // Each iteration casts one message but reports the first message's first record, so an
            // intent with several messages reports that same value once per message.
            for (int i = 0; i < rawMessages.length; i++) {
                if (isTag == false) {
                    ndefMessages[i] = (NdefMessage) rawMessages[i];
                    // Process the messages array.
                    if (ndefMessages.length == 0)
                        return;
                    NdefMessage ndefMessage = ndefMessages[0];
                    if (ndefMessage == null)
                        return;
                    byte[] payload = ndefMessages[0].getRecords()[0].getPayload();
                    Log.e("TECTOY" ,new String(payload));
                    try {
                        // Failures from the substring or the callback are logged and not rethrown,
                        // unlike the empty-value branch below.
                        nfcCallback.retornarValor(new String(payload).substring(3));
                    } catch (Exception ex) {
                        Log.e("TECTOY", ex.toString());
                    }
                } else {
                    nfcCallback.retornarValor("");
                }
            }
        }
    }

    /**
     * Builds a one-record message from createRecord, connects through Ndef, writes and closes.
     * Exceptions keep their category (IOException, FormatException, other) so escreverNFC can map
     * them; a tag without NDEF support gives a null Ndef and ends up in the generic branch.
     */
    private void writeNFC(String text, Tag tag) throws Exception {
        try {
            NdefRecord[] records = {createRecord(text)};
            NdefMessage message = new NdefMessage(records);
            // Get an instance of Ndef for the tag.
            Ndef ndef = Ndef.get(tag);
            // Enable I/O
            ndef.connect();
            // Write the message
            ndef.writeNdefMessage(message);
            // Close the connection
            ndef.close();
        } catch (IOException e) {
            throw new IOException(e);
        } catch (FormatException e) {
            throw new FormatException();
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Payload layout: one byte with the language-code length, the language bytes in US-ASCII, then
     * the text bytes in the platform default encoding; the record is TNF well-known with the text
     * record type and an empty id. For five text bytes and a language of length L the payload is 6
     * + L bytes.
     */
    private NdefRecord createRecord(String text) throws UnsupportedEncodingException {
        //create the message in according with the standard
        String lang = "";
        byte[] textBytes = text.getBytes();
        byte[] langBytes = lang.getBytes("US-ASCII");
        int langLength = langBytes.length;
        int textLength = textBytes.length;
        byte[] payload = new byte[1 + langLength + textLength];
        payload[0] = (byte) langLength;
        System.arraycopy(langBytes, 0, payload, 1, langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    /**
     * Position of c among the uppercase hex digits; any other character gives -1, which becomes
     * 0xFF as a byte.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Converts pairs of hex digits into bytes after uppercasing; a trailing odd digit is dropped
     * because the length is halved with integer division, so "1a2" becomes the single byte 0x1A.
     * Returns null for null or empty input.
     */
    private static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // High digit shifted into the top nibble, low digit ORed into the bottom: "7F" gives 7
            // << 4 | 15 = 0x7F.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Converts each hex string in list order and passes the resulting arrays to
     * ByteListMerger.merge, returning its result.
     */
    private static byte[] hexList2Byte(List<String> list) {
        List<byte[]> commandList = new ArrayList<byte[]>();
        for (String hexStr : list) {
            commandList.add(hexStringToBytes(hexStr));
        }
        return f.ByteListMerger.merge(commandList);
    }

    /**
     * Turns each string of '0'/'1' characters into hex, two digits per eight bits, so
     * "1111000000000001" becomes "F001". Each string length must be a multiple of 8, or substring
     * throws on the last chunk; imprimirBMP pads rows to meet this.
     */
    private static List<String> binaryListToHexStringList(List<String> list) {
        List<String> hexList = new ArrayList<String>();
        for (String binaryStr : list) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < binaryStr.length(); i += 8) {
                String str = binaryStr.substring(i, i + 8);
                String hexString = myBinaryStrToHexString(str);
                sb.append(hexString);
            }
            hexList.add(sb.toString());
        }
        return hexList;
    }

    /**
     * On K2 the bytes go over USB and success means the sent count equals the array length;
     * elsewhere they go as raw data to the printer service, which must already be connected. A
     * RemoteException becomes -511.
     */
    @Override
    public boolean imprimir(byte[] bytes) {
        boolean retorno = false;
        try {

            if(Dispositivo.K2 == iDevice){
                if (control.sendData(bytes) != bytes.length) {
                    Log.e("BRIRELOR - IT4R", "Nem todos os bytes enviados foram recebidos pela impressora");
                    return false;
                }
                retorno = true;
            }  else {
                sunmiPrinterService.sendRAWData(bytes, null);
                retorno = true;
            }

        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-511, "Erro ao realizar impressao");
        }
        return retorno;
    }

    /**
     * Text is encoded as ISO-8859-1, one byte per character, so comparing the sent count with
     * string.length() matches the byte count; characters outside that charset are replaced during
     * encoding. On K2 two preliminary sends precede the text.
     */
    @Override
    public boolean imprimir(String string) {
        boolean retorno = false;
        try {
            if(Dispositivo.K2 == iDevice){
                control.sendData(new byte[]{});
                control.sendData(new byte[]{});
                if (control.sendData(string.getBytes("iso8859_1")) != string.length()) {
                    Log.e("BRIRELOR - IT4R", "Nem todos os bytes enviados foram recebidos pela impressora");
                    return false;
                }
                retorno = true;
            }  else {
                sunmiPrinterService.sendRAWData(string.getBytes("iso8859_1"), null);
                retorno = true;
            }

        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-511, "Erro ao realizar impressao");
        } catch (UnsupportedEncodingException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-511, "Erro ao realizar impressao");
        }
        return retorno;
    }

    /**
     * Builds the image command with a width byte of 32 and sends it; on K2 three line feeds
     * separated by spaces follow, and on other devices an empty send is followed by a paper cut.
     * Only RemoteException is mapped, to -511.
     */
    @Override
    public boolean imprimirImagem(Bitmap bitmap) {
        boolean retorno = false;
        try {
            byte[] bImprimir = printBitmap(bitmap, 32);
            if(Dispositivo.K2 == iDevice){
                control.sendData(bImprimir);
                control.sendData("\n \n \n".getBytes());
                control.sendData(new byte[]{});
                retorno= true;
            }  else {
                sunmiPrinterService.sendRAWData(bImprimir, null);
                sunmiPrinterService.sendRAWData("".getBytes(), null);
                sunmiPrinterService.cutPaper(null);
                retorno = true;
            }
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-511, "Erro ao realizar impressao");
        }
        return retorno;
    }

    /**
     * Prefixes the bitmap bytes from BytesUtil.getBytesFromBitMap with four bytes: 0x1D, 118, 48
     * and largura cast to a byte, so values above 255 wrap.
     */
    public static byte[] printBitmap(Bitmap bitmap, int largura) {
        byte[] command = new byte[]{GS, 118, 48, (byte) largura};
        return BytesUtil.byteMerger(command, BytesUtil.getBytesFromBitMap(bitmap));
    }

    @Override
    public void imprimirQrCode(String conteudo, String errorLevel, int largura) {
        try {
            if(this.iDevice== Dispositivo.K2){
                Log.e("BRIRELOR - IT4R", "Função não disponível para K2");
                throw new TecToyException(-511, "Função não disponível para K2");
            }

            // Accepted module sizes are 2 through 16 inclusive (0x02 to 0x10); anything outside
            // throws -511 before the printer is contacted. K2 is rejected before this check.
            if (largura < 0x02 || largura > 0x10) {
                Log.e("BRIRELOR - IT4R", "Largura do modulo deve ser dentre 4 e 16");
                throw new TecToyException(-511, "Largura do modulo deve ser dentre 4 e 16");
            }

            // error correction level
            String level = errorLevel.toUpperCase(Locale.ROOT);
            int error;
            if (level.hashCode() == 76 && level.equals("")) {
                error = 0x00;
            } else if (level.hashCode() == 77 && level.equals("")) {
                error = 0x01;
            } else if (level.hashCode() == 81 && level.equals("")) {
                error = 0x02;
            } else if (level.hashCode() == 72 && level.equals("")) {
                error = 0x03;
            } else {
                error = 0x01;
            }

            // Content, module size and the selected correction level go to the printer service in
            // one call; only a RemoteException is mapped here.
            sunmiPrinterService.printQRCode(conteudo, largura, error, null);
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-511, "Erro ao realizar impressao");
        }
    }

    /**
     * Decodes the file, turns each pixel into one bit (1 = dark), packs rows into bytes, prepends
     * a four-byte width/height header and prints through imprimir(byte[]). Any failure, including
     * a null decode and the size checks below, leaves through the final catch as the generic -511
     * logo error.
     */
    @Override
    public void imprimirBMP(String path) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Rows are padded with zero bits up to a multiple of 8: a width of 10 gives mod 2, six
            // padding zeros and a 16-bit row, that is two bytes.
            int mod = w %8;
            String appendStr="";
            if (mod > 0) {
                for (int i = 0; i < 8-mod; i++) {
                    appendStr += "0";
                }
            }
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < h; i++) {
                StringBuffer strBuf = new StringBuffer();
                for (int j = 0; j < w; j++) {
                    int color = bitmap.getPixel(j, i);
                    int r = (color >> 16) & 0xff;
                    int g = (color >> 8) & 0xff;
                    int b = color & 0xff;
                    // A pixel counts as white (bit 0) only if red, green and blue are all above
                    // 160; anything darker prints.
                    if (r > 160 && g > 160 && b > 160)
                        strBuf.append("0");
                    else
                        strBuf.append("1");
                }
                if (mod > 0) strBuf.append(appendStr);

                list.add(strBuf.toString());
            }

            List<String> hexList = binaryListToHexStringList(list);
            // Bytes per row, rounded up: 10 pixels give 2, written as two hex digits; more than
            // 255 bytes (over 2040 pixels) needs three digits and is rejected.
            String hexWidth = Integer.toHexString(w%8 == 0 ? w/8 : w/8+1);
            if (hexWidth.length() > 2) {
                Log.e("TECTOY", "LARGURA BITMAP MAIOR QUE O PERMITIDO");
                throw new TecToyException(-511, "Erro ao realizar impressao de logotipo, largura maior que o permitido");
            }
            if (hexWidth.length() == 1)
                hexWidth = "0" + hexWidth;
            // Each dimension becomes a low byte followed by a zero high byte, so width 2 yields
            // "0200" and a height of 30 yields "1e00"; heights above 255 rows are rejected.
            hexWidth += "00";
            String hexHeight = Integer.toHexString(h);
            if (hexHeight.length() > 2) {
                Log.e("TECTOY", "ALTURA BITMAP MAIOR QUE O PERMITIDO");
                throw new TecToyException(-511, "Erro ao realizar impressao de logotipo, altura maior que o permitido");
            }
            if (hexHeight.length() == 1)
                hexHeight = "0" + hexHeight;
            hexHeight += "00";

            List<String> commandList = new ArrayList<String>();
            commandList.add("" + hexWidth + hexHeight);
            commandList.addAll(hexList);
            // Header string first, then one hex string per row; hexList2Byte turns the list into
            // the byte stream sent to the printer.
            imprimir(hexList2Byte(commandList));
        } catch (Exception ex) {
            throw new TecToyException(-511, "Erro ao realizar impressao de logotipo");
        }
    }

    @Override
    public void abrirGaveta() {
        // DESCONHECIDO, V2, K2 and V2_PRO are rejected with -500; every other device opens the
        // drawer through the printer service.
        if (this.iDevice == Dispositivo.DESCONHECIDO || this.iDevice == Dispositivo.V2 || this.iDevice==Dispositivo.K2 || this.iDevice==Dispositivo.V2_PRO)
            throw new TecToyException(-500, "Dispositivo não suportado");

        try {
            sunmiPrinterService.openDrawer(null);
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-510, "Erro ao abrir gaveta");
        }
    }

    @Override
    public boolean gavetaAberta() {
        if (this.iDevice == Dispositivo.DESCONHECIDO || this.iDevice == Dispositivo.V2 || this.iDevice == Dispositivo.V2_PRO || this.iDevice == Dispositivo.K2)
            throw new TecToyException(-500, "Dispositivo não suportado");

        try {
            // Returns the printer service's drawer status directly; the same four devices as in
            // abrirGaveta are rejected first.
            return sunmiPrinterService.getDrawerStatus();
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-511, "Erro ao ler gaveta");
        }
    }

    @Override
    public void acionarGuilhotina() {
        // Five device types are rejected; T2S, T2_MINI and K2_MINI cut through the printer
        // service, K2 sends over USB, and any remaining device gets -560.
        if (this.iDevice == Dispositivo.DESCONHECIDO || this.iDevice == Dispositivo.V2 || this.iDevice == Dispositivo.V2_PRO || this.iDevice == Dispositivo.D2S || this.iDevice == Dispositivo.D2_MINI)
            throw new TecToyException(-500, "Dispositivo não suportado");

        if (this.iDevice == Dispositivo.T2S || this.iDevice == Dispositivo.T2_MINI || this.iDevice == Dispositivo.K2_MINI) {
            try {
                sunmiPrinterService.cutPaper( null);
            } catch (RemoteException e) {
                Log.e("TECTOY", e.getMessage());
                throw new TecToyException(-560, "Erro ao acionar a guilhotina");
            }
        } else if(this.iDevice == Dispositivo.K2){
            control.sendData(new byte[]{});
        } else {
            throw new TecToyException(-560, "Erro ao acionar a guilhotina");
        }
    }

    @Override
    public void posicionarEtiqueta() {
        // Refused on DESCONHECIDO, K2 and K2_MINI; other devices send a raw command to the printer
        // service.
        if (this.iDevice == Dispositivo.DESCONHECIDO || this.iDevice == Dispositivo.K2 || this.iDevice == Dispositivo.K2_MINI)
            throw new TecToyException(-500, "Dispositivo não suportado");

        try {
            sunmiPrinterService.sendRAWData(new byte[]{}, null);
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-511, "Erro ao posicionar etiqueta");
        }
    }

    @Override
    public void finalEtiqueta() {
        // Same device rule as posicionarEtiqueta, with its own raw command and error message.
        if (this.iDevice == Dispositivo.DESCONHECIDO || this.iDevice == Dispositivo.K2 || this.iDevice == Dispositivo.K2_MINI)
            throw new TecToyException(-500, "Dispositivo não suportado");

        try {
            sunmiPrinterService.sendRAWData( new byte[]{}, null);
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-511, "Erro avançar etiqueta");
        }
    }

    /**
     * On K2 this only binds the ID-card service, whose connection starts the polling thread, and
     * stores the callback. Elsewhere it fetches the default adapter (-540 if none), stores the
     * callback and parses the given intent at once, so an activity started by a tag reports it
     * immediately; parse errors become -541.
     */
    @Override
    public void iniciarNFC(final TecToyNfcCallback retorno, Intent intent) {
        if(this.iDevice == Dispositivo.K2) {
            Intent intent_k2 = new Intent();
            intent_k2.setPackage("com.sunmi.idcardservice");
            intent_k2.setAction("com.sunmi.idcard");
            this.ctx.bindService(intent_k2, mConnectionK2, Context.BIND_AUTO_CREATE);
            setNfcCallback(retorno);
            return;
        }

        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.ctx);

        if(this.nfcAdapter == null) {
            throw new TecToyException(-540, "Dispositivo não possui NFC");
        }

        // The callback has to be in place before readFromIntent, which calls it.
        setNfcCallback(retorno);

        try {
            readFromIntent(intent);
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            tag.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter = new IntentFilter[] { tag };
        } catch (FormatException | IOException e) {
            throw new TecToyException(-541, "Erro ao ler do intent");
        } catch (TecToyException e) {
            throw e;
        }
    }

    /**
     * Null until the non-K2 path of iniciarNFC has run.
     */
    public NfcAdapter dispositivoNFC() {
        return this.nfcAdapter;
    }

    /**
     * Receives an activity's new intents while foreground dispatch is active; it reports the tag
     * value through the callback and refreshes tag for later writes. IO and format errors are only
     * printed.
     */
    @Override
    public void newIntent(Intent intent) {
        try {
            readFromIntent(intent);
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
                tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            }
        } catch (IOException | FormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(Activity activity, PendingIntent pendingIntent) {
        // With null filters and tech lists, foreground dispatch delivers every tag to the
        // activity; nfcAdapter must have been set by iniciarNFC beforehand.
        this.nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    @Override
    public void onPause(Activity activity) {
        this.nfcAdapter.disableForegroundDispatch(activity);
    }

    /**
     * Writes valor as a text record to the last discovered tag. Its own TecToyExceptions (-500,
     * -542) are rethrown unchanged; every other failure becomes -543.
     */
    @Override
    public void escreverNFC(String valor) {
        try {
            if (this.iDevice == Dispositivo.DESCONHECIDO || this.iDevice == Dispositivo.K2)
                throw new TecToyException(-500, "Dispositivo não suportado");
            if (tag == null) throw new TecToyException(-542, "Tag/Cartão/Etiqueta NFC não encontrada");
            writeNFC(valor, tag);
        } catch (IOException e) {
            throw new TecToyException(-543, "Erro ao escrever com NFC");
        } catch (FormatException e) {
            throw new TecToyException(-543, "Erro ao escrever com NFC");
        } catch (TecToyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TecToyException(-543, "Erro ao escrever com NFC");
        }
    }

    @Override
    public void iniciarScanner(TecToyScannerCallback callback) {

        // On K2, each attached USB device whose "pid,vid" string appears in list triggers a
        // broadcast carrying its name, product id, vendor id, a type of 2 and toast set to false,
        // then scanning starts; scanner is non-null here because the constructor creates it for
        // K2.
        if(this.iDevice == Dispositivo.K2){
            ArrayList list = new ArrayList<>(Arrays.asList(
                    "",
                    "",
                    "",
                    ""
            ));

            final UsbManager usbManager = (UsbManager) this.ctx.getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                int pid = entry.getValue().getProductId();
                int vid = entry.getValue().getVendorId();
                // The lookup key is product id first, then vendor id, joined by a comma, so list
                // entries must use that order.
                if (list.contains(pid+","+vid)) {
                    Intent intentsc = new Intent();
                    intentsc.setAction("com.sunmi.scanner.ACTION_BAR_DEVICES_SETTING");
                    intentsc.putExtra("name", entry.getValue().getDeviceName());
                    intentsc.putExtra("pid", pid);
                    intentsc.putExtra("", vid);
                    intentsc.putExtra("type", 2);
                    intentsc.putExtra("toast", false);
                    this.ctx.sendBroadcast(intentsc);
                }
            }

            this.scanner.iniciarScan(callback, this.iDevice);
            return;
        }

        // Other devices need the scanner created in the constructor; without one -530 is thrown.
        if(this.scanner == null) {
            throw new TecToyException(-530, "Dispositivo não possui scanner");
        }

        this.scanner.iniciarScan(callback, this.iDevice);
    }

    /**
     * Returns null on every call.
     */
    public String infoBalanca() {

        return null;
    }

    @Override
    public void pararScanner() {
        // Same scanner check as iniciarScanner, then stops scanning.
        if(this.scanner == null) {
            throw new TecToyException(-530, "Dispositivo não possui scanner");
        }

        this.scanner.pararScan();
    }

    /**
     * On K2 one status byte is read over USB after a request; otherwise the printer service's
     * state code is mapped to StatusImpressora. A RemoteException becomes -511.
     */
    @Override
    public StatusImpressora statusImpressora() {
        int statusImp = -1;
        try {

            if(this.iDevice == Dispositivo.K2){

                byte[] bytes = new byte[1];
                control.sendData(new byte[]{});
                int i = control.recvData(bytes);
                // Checks run in order: -1 means no reply, exactly 18 means OK, then bit 0x04
                // (cover) is tested before bit 0x20 (paper). A byte of 0x24 therefore reports
                // TAMPA_ABERTA although the paper bit is also set.
                if (i == -1){
                    return StatusImpressora.ERRO_COMUNICACAO;
                } else if (bytes[0] == 18){
                    return StatusImpressora.OK;
                } else if ((bytes[0] & 0x04) == 0x04){
                    return StatusImpressora.TAMPA_ABERTA;
                } else if ((bytes[0] & 0x20) == 0x20) {
                    return StatusImpressora.SEM_PAPEL;
                } else {
                    return StatusImpressora.ERRO_DESCONHECIDO;
                }
            }

            statusImp =  sunmiPrinterService.updatePrinterState();
            // Codes without a case here, such as 5, map to ERRO_DESCONHECIDO.
            switch (statusImp) {
                case 1:
                    return StatusImpressora.OK;
                case 2:
                    return StatusImpressora.PREPARANDO_IMPRESSORA;
                case 3:
                    return StatusImpressora.ERRO_COMUNICACAO;
                case 4:
                    return StatusImpressora.SEM_PAPEL;
                case 6:
                    return StatusImpressora.TAMPA_ABERTA;
                case 7:
                    return StatusImpressora.ERRO_GUILHOTINA;
                case 8:
                    return StatusImpressora.GUILHOTINA_RESTAURADA;
                case 9:
                    return StatusImpressora.BLACK_MARK_NAO_ENCONTRADO;
                case 505:
                    return StatusImpressora.IMPRESSORA_NAO_ENCONTRADA;
                default:
                    return StatusImpressora.ERRO_DESCONHECIDO;
            }
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-511, "Erro ao consultar impressora");
        }
    }

    /**
     * Requires iniciarBalanca first (-561 otherwise) and accepts only tipo "2", "3" or "8" (-563
     * otherwise). Fields are joined in a fixed order, with the description appearing twice
     * (uppercased, then as given) and the price after six tabs, and written in the platform
     * default encoding; IO errors become -563.
     */
    @Override
    public void cadProdutoBalanca(String codigo, String descricao, String preco, String validade, String tipoPLU, String tipo, String obs) {

        try {
            if(this.socket == null || this.output == null)
                throw new TecToyException(-561, "Comunicação com balança não iniciada");

            if(!"2".equals(tipo) && !"3".equals(tipo) && !"8".equals(tipo))
                throw new TecToyException(-563, "Unidade informada não suportada");

            String str = "";
            str += codigo+"\t";
            str += validade+"\t";
            str += tipoPLU+"\t";
            str += tipo+"\t";
            str += obs+"";
            str += descricao.toUpperCase();
            str +=  "\t\t\t\t\t\t"+preco+"";
            str += ""+descricao+"";
            str += "";
            output.write(str.getBytes());
            output.flush();
        } catch (TecToyException ex) {
            throw ex;
        } catch (IOException e) {
            throw new TecToyException(-563, "Erro ao enviar comando para a balança");
        }
    }

    /**
     * Sends a request, reads one block of up to 1024 bytes, splits it on tabs and rebuilds the
     * first six fields, so a reply "a\tb\tc\td\te\tf" returns "c-b-a d:e:f". Fewer than six fields
     * throw ArrayIndexOutOfBoundsException, which is not mapped; the while loop returns or throws
     * on its first pass.
     */
    @Override
    public String dataHoraBalanca() {
        try {

            if(this.socket == null || this.output == null)
                throw new TecToyException(-561, "Comunicação com balança não iniciada");

            output.write(new byte[]{});
            output.flush();
            while (true) {
                try {
                    byte[] buffer = new byte[1024];
                    // A single read can return fewer bytes than the buffer holds; the unused zero
                    // bytes at the end are removed by trim.
                    input.read(buffer);
                    String response = new String(buffer).trim().replaceAll("", "");
                    response.replaceAll("", "");
                    String[] parts = response.split("\t");
                    return parts[2]+"-"+parts[1]+"-"+parts[0]+" "+parts[3]+":"+parts[4]+":"+parts[5];
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        } catch (TecToyException ex) {
            throw ex;
        } catch (IOException e) {
            throw new TecToyException(-563, "Erro ao enviar comando para a balança");
        }
    }

    /**
     * Same request-and-read pattern as dataHoraBalanca; the first six tab-separated fields are
     * decimal numbers, each printed as lowercase hex without padding and joined by colons, so
     * "0\t26\t171\t1\t2\t255" gives "0:1a:ab:1:2:ff". Non-numeric fields throw
     * NumberFormatException, which is not mapped.
     */
    @Override
    public String macBalanca() {
        try {

            if(this.socket == null || this.output == null)
                throw new TecToyException(-561, "Comunicação com balança não iniciada");

            output.write(new byte[]{});
            output.flush();

            while (true) {
                try {
                    byte[] buffer = new byte[1024];
                    input.read(buffer);
                    String response = new String(buffer).trim().replaceAll("", "");
                    response.replaceAll("\t\r\nEND\tMAC", "");
                    String[] parts = response.split("\t");

                    return Integer.toHexString(Integer.parseInt(parts[0])) +":"+
                            Integer.toHexString(Integer.parseInt(parts[1])) +":"+
                            Integer.toHexString(Integer.parseInt(parts[2])) +":"+
                            Integer.toHexString(Integer.parseInt(parts[3])) +":"+
                            Integer.toHexString(Integer.parseInt(parts[4])) +":"+
                            Integer.toHexString(Integer.parseInt(parts[5]));

                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        } catch (TecToyException ex) {
            throw ex;
        } catch (IOException e) {
            throw new TecToyException(-563, "Erro ao enviar comando para a balança");
        }
    }



    /**
     * hasPrinter decides between FoundSunmiPrinter and NoSunmiPrinter; if it throws, ret stays
     * false and NoSunmiPrinter is recorded.
     */
    private  void checkSunmiPrinterService(SunmiPrinterService service){
        boolean ret = false;
        try {
            ret = InnerPrinterManager.getInstance().hasPrinter(service);
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
        sunmiPrinter = ret ? FoundSunmiPrinter : NoSunmiPrinter;
    }

    /**
     * Only the immediate bind result is handled here: false records NoSunmiPrinter, true leaves
     * the state at CheckSunmiPrinter until innerPrinterCallback reports. An exception is printed
     * and leaves the state unchanged.
     */
    public void initSunmiPrinterService(Context context){
        try {
            boolean ret = InnerPrinterManager.getInstance().bindService(context,
                    innerPrinterCallback);
            if (!ret){
                sunmiPrinter = NoSunmiPrinter;
            }
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }

    }
    /**
     * Unbinds only while a service handle is held, then clears it and records LostSunmiPrinter;
     * without a handle it does nothing.
     */
    public void deInitSunmiPrinterService(Context context){
        try {
            if(sunmiPrinterService != null){
                InnerPrinterManager.getInstance().unBindService(context,
                        innerPrinterCallback);
                sunmiPrinterService = null;
                sunmiPrinter = LostSunmiPrinter;
            }
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a blank host or port with -560, then opens a blocking TCP connection on the calling
     * thread and wraps both socket streams; connection failures become -561. A non-numeric port
     * throws NumberFormatException, which passes through unmapped.
     */
    @Override
    public void iniciarBalanca(String host, String porta) {
        try {
            if(host.trim().length() == 0 || porta.trim().length() == 0 ) throw new TecToyException(-560, "Erro ao iniciar comunicação com balança");

            this.socket = new Socket(host, Integer.parseInt(porta));
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input =  new DataInputStream(this.socket.getInputStream());
        } catch (TecToyException ex) {
            throw ex;
        } catch (UnknownHostException e) {
            throw new TecToyException(-561, "Erro ao iniciar comunicação com balança");
        } catch (IOException e) {
            throw new TecToyException(-561, "Erro ao iniciar comunicação com balança");
        }
    }

    @Override
    public void escreveDisplay(String msg) {
        try {
            // The display methods work only on T2_MINI (-500 elsewhere); remote failures become
            // -512.
            if(this.iDevice != Dispositivo.T2_MINI) throw new TecToyException(-500, "Dispositivo não suportado");
            sunmiPrinterService.sendLCDString(msg, null);
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-512, "Erro ao escrever no display");
        }
    }

    @Override
    public void limparDisplay() {
        try {
            if(this.iDevice != Dispositivo.T2_MINI) throw new TecToyException(-500, "Dispositivo não suportado");
            sunmiPrinterService.sendLCDCommand(4);
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-512, "Erro ao escrever no display");
        }
    }

    @Override
    public void qrCodeDisplay(String msg) {
        try {
            if(this.iDevice != Dispositivo.T2_MINI) throw new TecToyException(-500, "Dispositivo não suportado");
            // The length limit is checked before emptiness, so accepted content has 1 to 105
            // characters; the image is requested at 55 by 40 pixels.
            if(msg.length() > 105) throw new TecToyException(-521, "Conteudo do QrCode deve ter no máximo 105 caracteres");
            if(msg.isEmpty()) throw new TecToyException(-520, "Conteudo não informado");
            // encodeAsBitmap returns null when encoding fails, and that value is passed on as is.
            sunmiPrinterService.sendLCDBitmap(encodeAsBitmap(msg,55,40),null);
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-512, "Erro ao escrever no display");
        }
    }

    @Override
    public void escreveDisplay(String msg1, String msg2) {
        try {
            if(this.iDevice != Dispositivo.T2_MINI) throw new TecToyException(-500, "Dispositivo não suportado");
            sunmiPrinterService.sendLCDDoubleString(msg1, msg2, null);
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-512, "Erro ao escrever no display");
        }

    }

    @Override
    public void bmpDisplay(Bitmap bmp) {
        try {
            if(this.iDevice != Dispositivo.T2_MINI) throw new TecToyException(-500, "Dispositivo não suportado");
            // Bitmaps wider than 128 or taller than 40 pixels are rejected with -521 before
            // anything is sent.
            if(bmp.getWidth() > 128) throw new TecToyException(-521, "Bitmap deve ter no máximo 128x40");
            if(bmp.getHeight() > 40) throw new TecToyException(-521, "Bitmap deve ter no máximo 128x40");
            sunmiPrinterService.sendLCDBitmap(bmp,null);
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-512, "Erro ao escrever no display");
        }
    }

    /**
     * Encodes contents as a QR code into a black-and-white ARGB bitmap; format is fixed to
     * QR_CODE, so QRCodeWriter produces the matrix. Encoding errors return null instead of
     * throwing.
     */
    private static Bitmap encodeAsBitmap(String contents, int img_width, int img_height) {
        com.google.zxing.common.BitMatrix result;
        try {
            Writer codeWriter;
            com.google.zxing.BarcodeFormat format = com.google.zxing.BarcodeFormat.QR_CODE;
            switch (format) {
                case CODABAR:
                    codeWriter = new com.google.zxing.oned.CodaBarWriter();
                    break;
                case CODE_39:
                    codeWriter = new Code39Writer();
                    break;
                case CODE_128:
                    codeWriter = new Code128Writer();
                    break;
                case EAN_8:
                    codeWriter = new EAN8Writer();
                    break;
                case EAN_13:
                    codeWriter = new EAN13Writer();
                    break;
                case ITF:
                    codeWriter = new ITFWriter();
                    break;
                case PDF_417:
                    codeWriter = new com.google.zxing.pdf417.PDF417Writer();
                    break;
                case QR_CODE:
                    codeWriter = new com.google.zxing.qrcode.QRCodeWriter();
                    break;
                case UPC_A:
                    codeWriter = new UPCAWriter();
                    break;
                default:
                    throw new IllegalArgumentException("No encoder available for format " + format);
            }
            result = codeWriter.encode(contents, format,
                    img_width, img_height, null);
        } catch (IllegalArgumentException | WriterException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        // Each matrix cell becomes one pixel, black where set and white elsewhere, laid out row by
        // row.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, img_width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Converts the first eight '0'/'1' characters into two hex digits by matching each
     * four-character nibble against binaryArray, so "10100011" gives "A3". A nibble containing
     * other characters matches nothing and adds no digit.
     */
    private static String myBinaryStrToHexString(String binaryStr) {
        String hex = "";
        String highNibble = binaryStr.substring(0, 4);
        String lowNibble = binaryStr.substring(4, 8);
        for (int i = 0; i < binaryArray.length; i++) {
            if (highNibble.equals(binaryArray[i])) {
                hex = hex + hexStr.substring(i, i + 1);
            }
        }
        for (int i = 0; i < binaryArray.length; i++) {
            if (lowNibble.equals(binaryArray[i])) {
                hex = hex + hexStr.substring(i, i + 1);
            }
        }
        return hex;
    }

    @Override
    public void ligarLedStatus(CorLed led) {
        try {
            // Only K2 and K2_MINI pass; because the catch below covers this check, callers on
            // other devices receive the generic -511 LED error instead of this message. Every lamp
            // is switched off before a colour is set.
            if(this.iDevice != Dispositivo.K2 && this.iDevice != Dispositivo.K2_MINI) throw new TecToyException(-511, "Recurso disponivel somente no K2 e K2 Mini");
            stateLamp.turnOffAll();
            // Each colour issues six setLamp calls with a fixed pattern of 0 and 1 status values;
            // any other colour returns with the lamps already off. stateLamp is null until conLed
            // connects, which also ends in -511.
            switch (led){
                case VERMELHO:
                    stateLamp.setLamp(0, "");
                    stateLamp.setLamp(1, "");
                    stateLamp.setLamp(1, "");
                    stateLamp.setLamp(1, "");
                    stateLamp.setLamp(0, "");
                    stateLamp.setLamp(0, "");
                    break;
                case AZUL:
                    stateLamp.setLamp(0, "");
                    stateLamp.setLamp(0, "");
                    stateLamp.setLamp(0, "");
                    stateLamp.setLamp(0, "");
                    stateLamp.setLamp(0, "");
                    stateLamp.setLamp(0, "");
                    break;
                case VERDE:
                    stateLamp.setLamp(0, "");
                    stateLamp.setLamp(0, "");
                    stateLamp.setLamp(1, "");
                    stateLamp.setLamp(1, "");
                    stateLamp.setLamp(1, "");
                    stateLamp.setLamp(1, "");
                    break;
                default: return;
            }
        } catch (Exception e) {
            throw new TecToyException(-511, "Erro ao desligar led de indicação");
        }
    }

    @Override
    public void desligarLedStatus() {
        try {
            // Same device rule as ligarLedStatus; switches every lamp off through the bound lamp
            // service.
            if(this.iDevice != Dispositivo.K2 && this.iDevice != Dispositivo.K2_MINI) throw new TecToyException(-511, "Recurso disponivel somente no K2 e K2 Mini");
            stateLamp.turnOffAll();
        } catch (Exception e) {
            throw new TecToyException(-511, "Erro ao desligar led de indicação");
        }
    }

    /**
     * Same structure as ligarLedStatus but with setLampLoop, passing duracao for both timing
     * arguments of every call.
     */
    @Override
    public void loopLigarStatus(CorLed led, int duracao) {
        try {
            if(this.iDevice != Dispositivo.K2 && this.iDevice != Dispositivo.K2_MINI) throw new TecToyException(-511, "Recurso disponivel somente no K2 e K2 Mini");
            stateLamp.turnOffAll();
            switch (led){
                case VERMELHO:
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    stateLamp.setLampLoop(1, duracao, duracao, "");
                    stateLamp.setLampLoop(1, duracao, duracao, "");
                    stateLamp.setLampLoop(1, duracao, duracao, "");
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    break;
                case AZUL:
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    break;
                case VERDE:
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    stateLamp.setLampLoop(0, duracao, duracao, "");
                    stateLamp.setLampLoop(1, duracao, duracao, "");
                    stateLamp.setLampLoop(1, duracao, duracao, "");
                    stateLamp.setLampLoop(1, duracao, duracao, "");
                    stateLamp.setLampLoop(1, duracao, duracao, "");
                    break;
                default: return;
            }
        } catch (Exception e) {
            throw new TecToyException(-511, "Erro ao desligar led de indicação");
        }
    }

    @Override
    public void iniciarCameraProfundidade(TecToyCameraProfundidadeCallback retorno) {
        try {
            // Only K2 is accepted; constructing TecToyDepthCam with the callback is the whole
            // start-up, and any failure, the device check included, becomes the generic -511
            // camera error.
            if(this.iDevice != Dispositivo.K2) throw new TecToyException(-511, "Recurso disponivel somente no K2");
            new TecToyDepthCam(this.ctx, retorno);
        } catch (Exception e) {
            throw new TecToyException(-511, "Erro ao iniciar camera de profundidade");
        }
    }

    /**
     * Rotates the image 90 degrees, writes it as a JPEG at quality 100 to a fresh file, uploads
     * that file as the "photo" part to recognizePerson and returns at once; the outcome reaches
     * retorno asynchronously. File creation failures are rethrown as RuntimeException.
     */
    @Override
    public void enviarImagemBiometria(Bitmap bImg, TecToyReconhecimentoFacialCallback retorno) {
        if(this.iDevice != Dispositivo.K2) throw new TecToyException(-511, "Recurso disponivel somente no K2");


        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        int width = bImg.getWidth();
        int height = bImg.getHeight();
        // The rotated copy swaps width and height; the last argument turns on bitmap filtering
        // during the transform.
        Bitmap b = Bitmap.createBitmap(bImg, 0, 0, width, height, matrix, true);
        File file = null;
        try {
            file = createImageFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        // Stored in the shared field, so a later call replaces the callback that earlier pending
        // uploads will use.
        setCallbackBiometria(retorno);
        File image = new File(currentPhotoPath);
        // currentPhotoPath was just set by createImageFile, so this File names the same file
        // written above.
        MultipartBody.Part part = MultipartBody.Part.createFormData("photo", image.getName(), RequestBody.create(MediaType.parse("image/*"), image));

        UploadFile uploadFileRetrofit = RetrofitClient.getRetrofitInstance().create(UploadFile.class);
        Call<PhotoRecognize> fileCall =  uploadFileRetrofit.recognizePerson(part);

        fileCall.enqueue(new Callback<PhotoRecognize>() {
            @Override
            public void onResponse(Call<PhotoRecognize> call, Response<PhotoRecognize> response) {
                // A non-400 reply without a body is a processing error; a 400 or a body code of
                // API_ERR_LOGICAL_ERROR means the face is not registered, and because the 400 test
                // comes first its null body is never dereferenced.
                if(response.code() != 400 && response.body() == null) {
                    callbackBiometria.retoroErro("Erro ao processar foto, tente novamente");
                } else if(response.code() == 400 || response.body().getCode().equals("API_ERR_LOGICAL_ERROR")) {
                    callbackBiometria.retoroErro("Face não cadastrada");
                } else {
                    PhotoRecognize resultadoRecon = response.body();
                    String name = resultadoRecon.getRetorno().getResposta().getName();
                    // The recognized name holds two values separated by '|': "X|42" yields X and
                    // 42; a name without '|' makes valores[1] throw.
                    String[] valores = name.split("\\|");
                    callbackBiometria.retoroSucesso(valores[0], valores[1]);
                }
            }

            @Override
            public void onFailure(Call<PhotoRecognize> call, Throwable t) {
                callbackBiometria.retoroErro("Erro ao processar foto, tente novamente");
            }
        });

    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("").format(new Date());
        // createTempFile inserts a unique number between prefix and suffix, so repeated calls do
        // not overwrite earlier images; the file goes into the app's external pictures directory.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The path is stored so the caller can reopen the same file for upload.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Same rotate, save and upload steps as enviarImagemBiometria, sending photo, name and
     * matricula to registerPerson. Success produces no callback; only failures are reported, and
     * only through a callback left by an earlier enviarImagemBiometria call, since this method
     * sets none.
     */
    @Override
    public void cadastrarImagemBiometria(Bitmap bImg, String nome, String matricula) {
        if(this.iDevice != Dispositivo.K2) throw new TecToyException(-511, "Recurso disponivel somente no K2");

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        int width = bImg.getWidth();
        int height = bImg.getHeight();
        Bitmap b = Bitmap.createBitmap(bImg, 0, 0, width, height, matrix, true);
        File file = null;
        try {
            file = createImageFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        File image = new File(currentPhotoPath);
        MultipartBody.Part parte = MultipartBody.Part.createFormData("photo", image.getName(), RequestBody.create(MediaType.parse("image/*"), image));
        MultipartBody.Part parteNome = MultipartBody.Part.createFormData("name", nome);
        MultipartBody.Part doc = MultipartBody.Part.createFormData("", matricula);

        UploadFile uploadFileRetrofit = RetrofitClient.getRetrofitInstance().create(UploadFile.class);
        Call<PhotoRecognize> fileCall =  uploadFileRetrofit.registerPerson(parte, parteNome, doc);

        fileCall.enqueue(new Callback<PhotoRecognize>() {
            @Override
            public void onResponse(Call<PhotoRecognize> call, Response<PhotoRecognize> response) {
                // Without a previously stored callback the response is ignored.
                if(callbackBiometria == null) return;
                if(response.code() == 400 ||  response.body() == null || response.body().getCode().equals("API_ERR_LOGICAL_ERROR")) {
                    callbackBiometria.retoroErro("Face não cadastrada");
                }
            }

            @Override
            public void onFailure(Call<PhotoRecognize> call, Throwable t) {
                if(callbackBiometria != null) callbackBiometria.retoroErro("Erro ao processar foto, tente novamente");
            }
        });
    }

    /**
     * Opens the weighing channel, sends the single byte 0x05, reads a reply and fills a map with
     * "peso" and "estabilizado" before handing it to callback and closing the channel. Any
     * exception becomes -564 carrying the original message.
     */
    @Override
    public void lerPeso(final TectoyBalancaCallback callback) {
        HashMap<String, String > map = new HashMap<String, String>();

        try{
            setBalancaCallback(callback);

            balancaUranoComunicacao.open(ctx);
            balancaUranoComunicacao.write(new byte[]{0x05});
            byte[] retorno = balancaUranoComunicacao.read(1);

            // An empty reply leaves the map empty, and the callback still receives it.
            if (retorno.length > 0){
                String dados = new String(retorno);
                String str_retorno = dados.substring(dados.indexOf("PESO") + 5, dados.indexOf("")+1);
                String str_parte_final = dados.substring(dados.indexOf("")+1, dados.indexOf("PESO") + 1);
                int inicioEstavel = str_parte_final.indexOf("*");
                map.put("peso", str_retorno.trim());
                // peso is stored trimmed, and estabilizado is "true" only when str_parte_final
                // contains '*', "false" otherwise.
                map.put("estabilizado", (inicioEstavel > -1) ? String.valueOf(true) : String.valueOf(false) );
            }

            callback.retornaPeso(map);
            balancaUranoComunicacao.close();

        } catch (Exception e) {
            throw new TecToyException(-564, e.getMessage());
        }
    }
}
