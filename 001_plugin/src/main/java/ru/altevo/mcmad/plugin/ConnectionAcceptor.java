package ru.altevo.mcmad.plugin;

import com.google.gson.JsonObject;

import java.net.Socket;

class ConnectionAcceptor implements Runnable {
    EnumStatus status;
    boolean running;
    JsonObject json;
    final MCMAD plugin;

    ConnectionAcceptor(MCMAD mcmad) {
        plugin = mcmad;
        status = EnumStatus.OK;
        running = true;
        json = null;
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
