package com.brilerel.link.ble;

final class EmptyPacketTaskFour implements Runnable {

    private BluetoothLeService service;

    EmptyPacketTaskFour(BluetoothLeService service) {

        this.service = service;

    }

    @Override
    public final void run() {

        // 发送一个空包
        service.sendData(new byte[] {});

    }

}
