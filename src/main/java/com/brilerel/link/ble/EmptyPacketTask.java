/*
 * A Runnable that syncTime posts to write one zero-length packet through the service.
 */
package com.brilerel.link.ble;

final class EmptyPacketTask implements Runnable {

    private BluetoothLeService service;

    EmptyPacketTask(BluetoothLeService service) {

        this.service = service;

    }

    @Override
    public final void run() {

        // 发送一个空包
        service.sendData(new byte[] {});

    }

}
