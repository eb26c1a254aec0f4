/*
 * Lets uni-app JavaScript exchange JSON over UDP with one host. A shared conf holds host_ip,
 * host_port, local_port, local_id and header, set by config, the single-value setters or
 * startServer. startServer binds a socket on local_port, starts a Receiver thread that forwards
 * each received packet to the JS callback, and sends an init packet built by dataPack. send and
 * sendMessage reuse that socket, so startServer must have run first. Receiver shares the conf,
 * func, status and nowTime fields with the module.
 */
package com.ralsario.pda;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

public class UdpModule extends UniModule {

	private UdpFunc func;
	private JSONObject conf;
	private JSCallback jsCallback;
	/**
	 * Receiver loops while this is true; startServer sets it before the thread starts.
	 */
	private boolean status;
	String TAG = "UdpModule";
	/**
	 * Milliseconds of the last init packet resent by Receiver; starting at 0 makes the first
	 * received packet trigger a resend.
	 */
	private long nowTime = 0;

	//init conf
	@UniJSMethod(uiThread = true)
	public JSONObject config(JSONObject[] conf) {
		// An empty array leaves conf unchanged and just returns it, which may be null.
		if (conf.length > 0) {
			this.conf = conf[0];
		}
		return this.conf;
	}

	@UniJSMethod(uiThread = true)
	public String hostIp(String[] host_ip) {
		if (host_ip.length > 0) {
			// conf must already exist; these setters write into it rather than create it.
			this.conf.put("host_ip", host_ip[0]);
		}
		return (String) this.conf.get("host_ip");
	}

	@UniJSMethod(uiThread = true)
	public String hostPort(int[] host_port) {
		if (host_port.length > 0) {
			this.conf.put("host_port", host_port[0]);
		}
		// the port is stored as a number
		Object port = this.conf.get("host_port");
		return port == null ? null : String.valueOf(port);
	}

	@UniJSMethod(uiThread = true)
	public String localPort(String[] local_port) {
		if (local_port.length > 0) {
			// Integer.valueOf throws NumberFormatException on a non-numeric string.
			this.conf.put("local_port", Integer.valueOf(local_port[0]));
		}
		// the port is stored as a number
		Object port = this.conf.get("local_port");
		return port == null ? null : String.valueOf(port);
	}

	@UniJSMethod(uiThread = true)
	public String localId(String[] local_id) {
		if (local_id.length > 0) {
			this.conf.put("local_id", local_id[0]);
		}
		return (String) this.conf.get("local_id");
	}

	// send options to the configured host
	@UniJSMethod(uiThread = false)
	public JSONObject send(JSONObject options) throws IOException {
		// Sends the options object as plain JSON text, without the id and header envelope that
		// sendMessage adds.
		func.send(options.toString(), (Integer) this.conf.get("host_port"), (String) this.conf.get("host_ip"));
		JSONObject res = new JSONObject();
		res.put("code", "ok");
		return res;
	}

	// start the receiver thread, or report that it is already running
	@UniJSMethod(uiThread = false)
	public void startServer(UniJSCallback call, JSONObject conf) throws IOException {
		// A passed conf replaces the stored one; the defaults are filled in only when neither
		// exists.
		if (conf != null) {
			this.conf = conf;
		} else if (this.conf == null) {
			this.conf = new JSONObject();
			this.conf.put("host_ip", "192.168.3.88");
			this.conf.put("host_port", 8060);
			this.conf.put("local_port", 8000);
			this.conf.put("local_id", "default");
			this.conf.put("header", new JSONObject());
		}
		if (call != null) {
			// func marks a started server. The first call binds the socket, keeps this callback
			// for every packet Receiver gets and sends the init packet. Later calls only resend
			// the init packet and reply 'server is started'.
			if(this.func==null) {
				// Binding throws SocketException if local_port is unavailable, and the exception
				// reaches the caller.
				this.func = new UdpFunc((Integer) this.conf.get("local_port"));
				this.jsCallback = call;		
				// status is set before the thread starts because Receiver loops only while it is
				// true.
				this.status = true;
				new Thread(new Receiver()).start();
				func.send(this.dataPack().toString(), (Integer) this.conf.get("host_port"),
						(String) this.conf.get("host_ip"));
				return;
			}else {
				JSONObject res = new JSONObject();
				res.put("code", "server is started");
				func.send(this.dataPack().toString(), (Integer) this.conf.get("host_port"),
							(String) this.conf.get("host_ip"));
				call.invokeAndKeepAlive(res);				
			}
		}

	}

	@UniJSMethod(uiThread = false)
	public JSONObject sendMessage(JSONObject options, JSONObject conf) throws IOException {
		// Without a target conf, the configured host is used; a supplied conf must carry 'ip' and
		// 'port' keys instead.
		if (conf == null) {
			conf = new JSONObject();
			conf.put("ip", this.conf.get("host_ip"));
			conf.put("port", this.conf.get("host_port"));
		}
		this.func.send(this.dataPack(options).toString(), (Integer) conf.get("port"), (String) conf.get("ip"));
		JSONObject res = new JSONObject();
		res.put("code", "ok");
		return res;
	}

	/**
	 * Builds the init packet {id, header, body:{act:'init'}}, used at startup and for Receiver's
	 * periodic resend.
	 */
	public JSONObject dataPack() {
		JSONObject data = new JSONObject();

		data.put("id", this.conf.get("local_id"));
		data.put("header", this.conf.get("header"));
		JSONObject body = new JSONObject();
		body.put("act", "init");
		data.put("body", body);		
		return data;

	}
	private JSONObject dataPack(JSONObject body) {
		JSONObject data = new JSONObject();

		data.put("id", this.conf.get("local_id"));
		data.put("header", this.conf.get("header"));
		// A null body falls back to the same init body, so sendMessage with null options sends an
		// init packet.
		if(body==null) {
			body = new JSONObject();
			body.put("act", "init");			
		}
		data.put("body", body);		
		return data;

	}

	/**
	 * package for udp
	 */
	private class UdpFunc {
		DatagramSocket udp;

		UdpFunc(int port) throws SocketException {
			try {
				this.udp = new DatagramSocket(port);
			} catch (SocketException e) {
				e.printStackTrace();
				throw e;
			}

		}

		/**
		 * send
		 * 
		 * @param message
		 * @param port
		 * @param ip
		 */
		void send(String message, int port, String ip) {
			try {
				// Encoded with the platform default charset; an unknown host or send error is only
				// printed, so callers still see success.
				byte[] l_data_set = message.getBytes();
				DatagramPacket l_packet = new DatagramPacket(l_data_set, l_data_set.length, InetAddress.getByName(ip),
						port);
				this.udp.send(l_packet);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String read() {
			// receive discards any datagram bytes beyond this 2048-byte buffer.
			byte[] l_buf = new byte[2048];
			DatagramPacket l_recv_packet = new DatagramPacket(l_buf, l_buf.length);
			try {
				// blocks until a packet arrives
				this.udp.receive(l_recv_packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return new String(l_recv_packet.getData(), 0, l_recv_packet.getLength());
		}

	}

	/**
	 * working use status & conf
	 */
	private class Receiver implements Runnable {

		@Override
		public void run() {

			// Each pass blocks in read, so a change to status is noticed only after the next
			// packet arrives.
			while (status) {
				System.out.println("等待接受数据....");
				String receivedContent = func.read();				
				System.out.println(receivedContent);
				
				JSONObject r = new JSONObject();				
				// The raw packet text goes to JS under 'code'.
				r.put("code", receivedContent);								
				jsCallback.invokeAndKeepAlive(r);
				// re-send the init packet at most every 100 seconds
				if(nowTime< (new Date()).getTime()-100000) {
					nowTime = (new Date()).getTime();
					func.send( dataPack().toString(),(Integer) conf.get("host_port"), (String) conf.get("host_ip"));					
				}

			}
		}

	}



}
