// The library's plain-Java jobs, one after another: run with `mvn -B -q compile exec:exec`.

import com.alvevo.parser.PacpParserDecoder;
import com.alvevo.parser.PacpParserDecoderGattResponse;
import com.alvevo.parser.PacpParserDecoderResponse;
import com.alvevo.parser.PacpParserEncoder;
import com.alvevo.parser.UUID;
import com.alvevo.rpc.RPC;
import com.alvevo.rpc.UptimeRPC;
import com.alvevo.tdf.TDF3Packet;
import com.alvevo.tdf.TDF3Parser;
import com.alvevo.xti.DeviceApiXti;
import com.alvevo.xti.OTI;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Example {
    public static void main(String[] args) throws Exception {
        // 1. A text as encrypted advertising packets, and back (the address carries an accepted OUI)
        UUID address = new UUID("D8:97:90:12:34:56");
        // advertiseCSIROPacket returns nothing here; it passes each packet it builds to this
        // list's add.
        List<byte[]> packets = new ArrayList<>();
        PacpParserEncoder.advertiseCSIROPacket(address, 0, "Hello from a sensor node".getBytes(StandardCharsets.UTF_8),
                false, true, packets::add);
        // The decoded message is padded with zeros to whole packets, so the zeros are removed
        // before printing.
        PacpParserDecoder advertDecoder = new PacpParserDecoder((PacpParserDecoderResponse) (o, from, type, data) ->
                System.out.println("Advert from " + from + ", type " + type + ": "
                        + new String(data, StandardCharsets.UTF_8).replace("\0", "")));
        for (byte[] packet : packets) {
            System.out.println("Advert packet: " + new String(packet, StandardCharsets.US_ASCII));
            // The null first argument follows the tests; the callback runs once, after the last
            // packet of the message arrives.
            advertDecoder.packetReceiver(null, packet);
        }

        // 2. An UptimeRPC request as an encrypted GATT packet, and a made-up response to it
        long uuid = address.getValue();
        UptimeRPC uptime = new UptimeRPC(uuid);
        // The raw payload is the command byte, then the sequence byte that the response has to
        // echo.
        byte[] request = uptime.toRawPayload();
        // With encryption on, the first byte is the type with 0x20 added, as PacpParserTest shows
        // for type 3 (0x23).
        byte[] requestPacket = PacpParserEncoder.constructCSIROGattPacket((byte) RPC.TYPE, request, false, true);
        System.out.println("Uptime request: " + requestPacket.length + " bytes on the air");
        // The command and sequence bytes are echoed, then status 0 for SUCCESS, then 10 27 00 00,
        // read least significant first as 0x2710 = 10000.
        byte[] response = {request[0], request[1], 0, 0x10, 0x27, 0, 0};
        byte[] responsePacket = PacpParserEncoder.constructCSIROGattPacket((byte) RPC.RESPONSE_TYPE, response, false, true);
        // The callback only runs if the packet decrypts and passes its checks.
        new PacpParserDecoder((PacpParserDecoderGattResponse) (data, encrypted, productionKey, keyId) -> {
            boolean accepted = uptime.processRpcResponse(uuid, data);
            System.out.println("Uptime response accepted: " + accepted + ", status " + uptime.getResponseStatus()
                    + ", uptime " + uptime.getResponseUpTime());
        }).deconstructCSIROGattPacket(responsePacket);

        // 3. A TDF3 packet: sensor 5 with a timestamp, then sensor 6
        String dictionary = "{\"5\": {\"sensor\": \"ambient\", \"bytes\": 3, \"phenomena\": ["
                + "{\"phenomenon\": \"temperature\", \"bytes\": 2, \"ctype\": \"uint16\", \"conversionEq\": \"x/100\", \"formatStr\": \"%.2f\"},"
                + "{\"phenomenon\": \"humidity\", \"bytes\": 1, \"ctype\": \"uint8\", \"conversionEq\": \"x\", \"formatStr\": \"%d\"}]},"
                + "\"6\": {\"sensor\": \"battery\", \"bytes\": 2, \"phenomena\": ["
                + "{\"phenomenon\": \"voltage\", \"bytes\": 2, \"ctype\": \"uint16\", \"conversionEq\": \"x/1000\", \"formatStr\": \"%.3f\"}]}}";
        // 05 C0 is sensor 5 with the timestamp flag, then time 00 10 00 00 = 4096 and a 0 ms
        // offset. Then 34 08 = 2100, /100 gives 21.0, and 41 = 65 for humidity. Then 06 00 is
        // sensor 6 with no flags, and E4 0C = 3300, /1000 gives 3.3 volts.
        byte[] tdf3 = {0x05, (byte) 0xC0, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x34, 0x08, 0x41,
                0x06, 0x00, (byte) 0xE4, 0x0C};
        TDF3Packet packet = new TDF3Parser(dictionary).parsePacket(tdf3);
        System.out.print("TDF3 packet " + packet);

        // 4. This device's OTI payload, and back
        DeviceApiXti device = new DeviceApiXti(4, 4);
        // setXtid returns false for a value that is refused, as XtiTest shows for 2^30.
        device.setXtid(123456);
        device.setXtiState(new byte[] {9, 8, 0, 0, 7});
        // Location type 3 carries full coordinates; type 2 would need a reference position to read
        // back.
        byte[] oti = device.generateXtiPayload(OTI.TYPE, 3, -33.868812, 151.209295, 58.3);
        System.out.println("OTI payload: " + oti.length + " bytes, location type "
                + OTI.getLocationTypeFromRawPayload(oti));
        // OTI takes the xti package's own UUID, built here from the node's long value.
        System.out.println("OTI read back: " + new OTI(new com.alvevo.xti.UUID(uuid), oti).toJson());
    }
}
