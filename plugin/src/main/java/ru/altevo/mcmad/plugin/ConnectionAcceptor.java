/*
 * Accepts connections on the plugin's server socket in a loop and starts one ClientHandler thread
 * for each, with a ten-second read timeout. The loop runs until the thread is interrupted, running
 * is cleared or the socket closes.
 */
package ru.altevo.mcmad.plugin;

import java.net.Socket;

class ConnectionAcceptor implements Runnable {
    boolean running;
    final MCMAD plugin;

    ConnectionAcceptor(MCMAD mcmad) {
        plugin = mcmad;
        running = true;
    }

    @Override
    public void run() {
        while (!Thread.interrupted() && running && !plugin.ss.isClosed()) {
            try {
                Socket s = plugin.ss.accept();
                s.setSoTimeout(10000);
                (new Thread(new ClientHandler(this, s))).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
