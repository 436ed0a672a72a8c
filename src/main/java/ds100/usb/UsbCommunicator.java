package ds100.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

import lombok.SneakyThrows;

/**
 * Owns the USB connection to a DS100i SDK reader. The constructor opens it and throws if no
 * matching device is attached, or if the app has no permission for it yet (it then asks for it).
 */
public final class UsbCommunicator {
	// objetos para efetuar mapeamento da porta USB;
	public UsbManager usbManager;
	public UsbDevice device;
	public UsbDeviceConnection connection;
	public UsbInterface usbInterface;
	public UsbEndpoint writeEndpoint;
	public UsbEndpoint readEndpoint;
	
	// logger para o trace
	public TraceLogger logger = null;
	
	// construtor da classe
	public UsbCommunicator(Context context)  {
		logger = new TraceLogger();
		this.context = context;
		// tenta abrir uma conexao USB com o dispositivo
		openConnection();
	}

	/**
	 * Metodo utilizado para rotinas de inicializacao da conexao, reconhece os dispositivos do SO, caso contenha o produto DS-100i SDK
	 * sera mapeada a porta de leitura e escrita para uma futura comunicacao.
	 *
	 * @throws Exception	- Retorna uma excecao durante a criacao da conexao
	 */
	@SneakyThrows
	public final void openConnection() {
		final String[] parametersTrace = {""};
		logger.logStart("iniciarComunicacao", 2, parametersTrace);
		
		// referencia ao gerenciador USB do SO
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		
		try {
			// mapeamento dos dispositivos USB conectados ao SO
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			UsbDevice device;
	
			// pesquisa de todos os dispositivos existentes, buscando mapear o DS100i SDK pelo ID de produto e fabricante
			while (deviceIterator.hasNext()) {
				device = deviceIterator.next();
				if (device != null) {
					// The device must match both product and vendor ID. The first match wins.
					if(device.getProductId() == DS100_SDK_PRODUCT_ID && device.getVendorId() == DS100_SDK_VENDOR_ID) {
						this.device = device;
						break;
					}
				} 
			}
			
			if (this.device == null) {
				throw new Exception("Nao existem dispositivos conectados");
			} else {
				logger.log(3, "Dispositivo DS100i-SDK detectado");
			}
		} catch (Exception e) {
			logger.log(3, "Erro ao listar dispositivos: " + e.getMessage());
			throw e;
		}
		
		// requisicao de permissao para utilizar o USB - Host(SO Android)/Device(Dispositivo)
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".USB_PERMISSION"), 0);
		// requestPermission returns immediately, and the user's answer arrives later as a
		// broadcast, so the device is opened only once the permission is granted.
		if (!usbManager.hasPermission(device)) {
			usbManager.requestPermission(device, mPermissionIntent);
			throw new Exception("Permissao de acesso ao dispositivo USB solicitada");
		}
		
		// mapeamento da conexao USB, gerando principio a porta de leitura e escrita
		connection = usbManager.openDevice(device);
		try {
			// Interface 0 is claimed first, then interface 1, which carries the data endpoints:
			// endpoint 0 reads and endpoint 1 writes. Passing true lets the claim detach a kernel
			// driver.
			UsbInterface intf = this.device.getInterface(0);
			if (connection.claimInterface(intf, true)) {
				usbInterface = device.getInterface(1);
				if (connection.claimInterface(usbInterface, true)) {
					readEndpoint = usbInterface.getEndpoint(0);
					writeEndpoint = usbInterface.getEndpoint(1);
				} else {
					throw new Exception("Erro ao realizar abertura de comunicacao USB");
				}
			} else {
				throw new Exception("Erro ao realizar abertura de comunicacao USB");
			}
		} catch (Exception e) {
			logger.log(3, "Erro iniciar comunicacao: " + e.getMessage());
			// Closed and cleared so that later calls see no open connection after a failed setup.
			if (connection != null) {
				connection.close();
			}
			connection = null;
			throw e;
		}
		logger.logEnd("iniciarComunicacao");
	}

	/**
	 * Metodo utilizado para escrever dados na porta USB
	 *
	 * @param command	- comando capturado pela classe de comunicacao
	 * @return		- Retorna sucesso da escrita
	 * @throws Exception	- Retorna uma excecao durante a gravacao dos dados
	 */
	public final int writeData(String command) throws Exception {
		logger.logStart("escreverDados", 2, new String[]{command});
		try {
			// Commands below 15000 bytes go in a single transfer with a 1 s timeout. Larger ones
			// are sent as fixed 15000-byte packets.
			byte[] bytes = command.getBytes("UTF-8");
	        // parametros de contagem
	        int size = bytes.length;

	        // verifica se o comando enviado e acima de 15 Kb, sendo menor que 15 Kb efetua
	        // a escrita sem ser necessario a quebra do mesmo
	        if(size < 15000) {
	            // metodo de escrita no bulk de codificacao da USB
	            if (connection.bulkTransfer(writeEndpoint, bytes, size, 1000) <= 0) {
	                throw new Exception("Erro ao realizar escrita na porta USB");
	            }
	            logger.log(3, "Quantidade de escritas realizadas = [" + 1 + "]");
	        } else {
	            // realizado masca para quebrar o comando e fazer a divisao do mesmo em pacotes
	            int maskInit = 0;
	            int maskEnd = 15000;
	            // metodo utilizado para definir a base dos buffers
	            int maskSize = 15000;
	            // contador de escritas
	            int write = 0;
	            // realiza a quebra
	            while(maskInit < size) {
	                // Every packet is exactly 15000 bytes, and the tail of the last one keeps its
	                // zero bytes. For a 32000-byte command with full writes, the packets are
	                // 15000, 15000, and 2000 data bytes plus 13000 zeros, giving three writes.
	                byte[] cut = new byte[maskSize];

	                for(int maskCut=0, maskEngine=maskInit; maskEngine < maskEnd; maskCut++, maskEngine++) {
	                    // ao atingir o fim do comando, o restante do pacote permanece com 0x00
	                    if (maskEngine == size)
	                        break;
	                    cut[maskCut] = bytes[maskEngine];
	                }

	                // escrita na porta
	                int addSize;
	                if((addSize = connection.bulkTransfer(writeEndpoint, cut, maskSize, 1000)) <= 0) {
	                    throw new Exception("Erro ao realizar escrita na porta USB");
	                }
	                // The window advances by the bytes actually written, so after a short write
	                // the next packet starts at the first unsent byte.
	                maskEnd += addSize;
	                maskInit += addSize;

	                write++;

	                // Short pause between packets before the next transfer.
	                Thread.sleep(10);
	            }
	            logger.log(3, "Quantidade de escritas realizadas = [" + write + "]");
	        }
		} catch (Exception e) {
			logger.log(3, "Erro ao realizar escrita do comando: " + e.getMessage());
			throw e;
		}
		
		logger.logEnd("escreverDados");
		// Always returns 1. Every failure is reported as an exception instead.
		return 1;
	}
	
	/**
	 * Metodo utilizado para efetuar a leitura das informacoes recebidas pela porta USB
	 *
	 * @param data	- StringBuffer que passara por referencia retornando os dados recebidos pela porta USB
	 * @param timeoutRd	- tempo limite sem receber dados, em milissegundos
	 * @return		- Retorna sucesso da leitura
	 * @throws Exception	- Retorna uma excecao durante a leitura dos dados
	 */
	public final int readData(final StringBuffer data, final int timeoutRd) throws Exception {
		String[] parametersTrace = {"byRef"};
		logger.logStart("lerDados", 2, parametersTrace);
		
		try {
	        // estabelece o tamanho dos buffers que serao utilizados para a leitura dos dados
	        int bulkBufferSize = 1024;
	        // limite em bytes de cada leitura (4 Kb)
	        final int BUFFER_SIZE = 4096;
	        // parametros de controle
	        int retCode = 0;

	        // salva o tempo
	        long startTime = System.currentTimeMillis();

	        // tempo de expiracao
	        long time = startTime + timeoutRd;

	        // timeoutRd is an idle limit rather than a total one: each received chunk restarts it.
	        // Each transfer reads at most min(1024, 4096, max packet size) bytes, e.g. 64 for a
	        // 64-byte endpoint.
	        int count = 0;

	        // principal controlador para o tempo de leitura para nao empacar em um loop infinito
	        while(time > System.currentTimeMillis()) {

	            // objeto de armazenamento provisorio ate atingir o tamanho total do pacote recebido da DS100
	            byte[] bulkBuffer = new byte[bulkBufferSize];

	            // obtem o tamanho maximo de pacotes suportado pela maquina
	            int MAX_PACK_SIZE = Math.min(Math.min(bulkBufferSize, BUFFER_SIZE), readEndpoint.getMaxPacketSize());

	            // metodo de leitura da USB, efetua a leitura e gravando no objeto de armazenamento provisorio
	            retCode = connection.bulkTransfer(readEndpoint, bulkBuffer, MAX_PACK_SIZE, 1000);

	            if (retCode > 0) {
	            	// Only the received bytes are decoded, so the frame's control bytes and
	            	// spaces stay as they came.
	            	data.append(new String(bulkBuffer, 0, retCode, "UTF-8"));
	                // caso for recebido uma resposta valida
	                if (logger.isValidFrame(bulkBuffer)) {
	                    // Reading stops as soon as isValidFrame accepts the latest buffer.
	                    break;
	                }
	                // reseta contador de tempo para caso receber alguma informacao, reiniciando assim cada vez receber um ACK
	                time = System.currentTimeMillis() + timeoutRd;
	            }

	            count++;
	            Thread.sleep(20);
	        }
	        
	        logger.log(3, "Quantidade de leituras realizadas = [" + count + "]");
	            
			// Throws only when the last transfer failed and nothing was received at all. Data
			// received before a timeout is returned without error.
			if(retCode <= 0) {
	            if(data.length() == 0) {
	            	throw new Exception("Erro ao realizar leitura na porta USB");
	            }
			}
		} catch (Exception e) {
			logger.log(3, "Erro ao realizar leitura do comando: " + e.getMessage());
			throw e;
		}

        logger.logEnd("lerDados");
		return 1;
	}
	
	/**
	 * Metodo utilizado para terminar a comunicacao
	 *
	 * @throws Exception	- Retorna uma excecao ao tentar encerrar a conexao USB
	 */
	public final void closeConnection() throws Exception {
		String[] parametersTrace = {""};
		logger.logStart("fecharComunicacao", 2, parametersTrace);
		
		try {
			// Closing a second time throws "Porta USB ja fechada".
			if(connection != null) {
	            connection.close();
	            connection = null;
	        } else {
	            throw new Exception("Porta USB ja fechada");
	        }
		} catch (Exception e) {
			logger.log(3, "Erro ao fechar comunicacao: " + e.getMessage());
			throw e;
		}

        logger.logEnd("fecharComunicacao");
	}
	
	// id de fabricante e produto, ambos identificam o DS100i SDK
	private static final int DS100_SDK_VENDOR_ID = 0x23B8;
	private static final int DS100_SDK_PRODUCT_ID = 4;
	public final Context context;
}
