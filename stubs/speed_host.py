"""Stand-in for the speed test's remote servers, run inside stubs/speed_host.sh's network namespace.
icmp DELAY_MS: answers each ICMP echo request with its echo reply after DELAY_MS.
http DOWNLOAD_RATE UPLOAD_RATE: on port 8080, a GET streams a 100,000,000-byte body and a POST's body
is read, each at its rate in bytes per second."""
import socket
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CHUNK = 16384


def checksum(data):
    if len(data) % 2:
        data += b"\0"
    total = sum(struct.unpack("!%dH" % (len(data) // 2), data))
    total = (total >> 16) + (total & 0xFFFF)
    total += total >> 16
    return ~total & 0xFFFF


def icmp(delay_ms):
    sock = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_ICMP)

    def reply(packet, address):
        time.sleep(delay_ms / 1000)
        message = b"\0\0\0\0" + packet[4:]
        message = message[:2] + struct.pack("!H", checksum(message)) + message[4:]
        sock.sendto(message, address)

    while True:
        data, address = sock.recvfrom(65535)
        packet = data[(data[0] & 0x0F) * 4:]
        if packet and packet[0] == 8:
            threading.Thread(target=reply, args=(packet, address), daemon=True).start()


def paced(rate, total, step):
    """Calls step(n) for chunks adding up to total bytes, no faster than rate bytes per second."""
    start, done = time.monotonic(), 0
    while done < total:
        n = min(CHUNK, total - done)
        if not step(n):
            return
        done += n
        ahead = done / rate - (time.monotonic() - start)
        if ahead > 0:
            time.sleep(ahead)


def http(download_rate, upload_rate):
    body = b"\0" * CHUNK

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def do_GET(self):
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(100000000))
            self.end_headers()
            paced(download_rate, 100000000, lambda n: self.wfile.write(body[:n]))

        def do_POST(self):
            paced(upload_rate, int(self.headers.get("Content-Length", 0)), lambda n: len(self.rfile.read(n)) > 0)
            self.send_response(200)
            self.send_header("Content-Length", "0")
            self.end_headers()

        def handle(self):
            try:
                super().handle()
            except OSError:
                pass

    ThreadingHTTPServer.daemon_threads = True
    ThreadingHTTPServer(("0.0.0.0", 8080), Handler).serve_forever()


if __name__ == "__main__":
    if sys.argv[1] == "icmp":
        icmp(int(sys.argv[2]))
    else:
        http(int(sys.argv[2]), int(sys.argv[3]))
