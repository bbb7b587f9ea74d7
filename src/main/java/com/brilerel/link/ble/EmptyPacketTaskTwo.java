package com.brilerel.link.ble;

final class EmptyPacketTaskTwo implements Runnable {

    private GattCallback owner;

    EmptyPacketTaskTwo(GattCallback owner) {

        this.owner = owner;

    }

    @Override
    public final void run() {

        // 发送一个空包
        owner.service.sendData(new byte[] {});

    }

}
