package com.brilerel.link.ble;

final class EmptyPacketTaskThree implements Runnable {

    private GattCallback owner;

    EmptyPacketTaskThree(GattCallback owner) {

        this.owner = owner;

    }

    @Override
    public final void run() {

        // 发送一个空包
        owner.service.sendData(new byte[] {});

    }

}
