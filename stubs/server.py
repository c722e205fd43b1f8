#!/usr/bin/env python3
"""Stand-in for the two outside servers that the app calls by fixed address: the S-Bahn
timetable server (stop list and one stop's departures) and the MVG clock. It is reached as an
HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests arrive with the whole
URL, and it answers by path from the stops, lines and real-time rule in data.json beside it.

    python3 stubs/server.py [PORT]    (default 8099)
"""
import datetime
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
	DATA = json.load(f)
DAY = 24 * 60


def stop_list(form):
	"""The stops inside the look_ box, in millionths of a degree."""
	box = {key: int(form[key][0]) for key in ("look_minx", "look_maxx", "look_miny", "look_maxy")}
	return {"stops": [{"name": s["name"], "urlname": s["name"], "extId": s["extId"]}
		for s in DATA["stops"]
		if box["look_minx"] <= s["x"] <= box["look_maxx"] and box["look_miny"] <= s["y"] <= box["look_maxy"]]}


def clock_text(minute):
	return "%d:%02d" % (minute % DAY // 60, minute % 60)


def journey(line, end, minute, trip, today):
	"""One departure at minute (counted from today's midnight) of the given trip number."""
	rule = DATA["realtime"][trip % len(DATA["realtime"])]
	if rule is None:
		rt = False
	elif isinstance(rule, str):
		rt = {"status": rule, "dlm": "", "dlt": ""}
	else:
		rt = {"status": "", "dlm": str(rule), "dlt": clock_text(minute + rule)}
	day = today + datetime.timedelta(days=minute // DAY)
	return {"pr": line, "st": end, "ti": clock_text(minute), "da": day.strftime("%d.%m.%y"), "rt": rt}


def departures(form):
	"""The next departures at the stop of input ("urlname#extId") from time ("H:mm") on."""
	ext_id = form["input"][0].split("#")[-1]
	names = [s["name"] for s in DATA["stops"] if s["extId"] == ext_id]
	hour, minute = form["time"][0].split(":")
	start = int(hour) * 60 + int(minute)
	most = int(form.get("maxJourneys", ["20"])[0])
	found = []
	for number, line in enumerate(DATA["lines"]):
		forward = []
		total = 0
		for name, minutes in line["stops"]:
			total += minutes
			forward.append((name, total))
		backward = [(name, total - at) for name, at in reversed(forward)]
		headway = line["headway"]
		for way, course in enumerate((forward, backward)):
			end = course[-1][0]
			for name, at in course[:-1]:
				if name in names:
					first = start + (line["offset"] + at - start) % headway
					for departure in range(first, first + most * headway, headway):
						# Numbers the run, spread over lines and ways so that the rule mixes
						trip = (departure - at - line["offset"]) // headway * 7 + number * 3 + way * 5
						found.append((departure, line["line"], end, trip))
	if not found:
		return {"error": "no departures"}
	found.sort()
	today = datetime.date.today()
	return {"journey": [journey(line, end, at, trip, today) for at, line, end, trip in found[:most]]}


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		url = urlsplit(self.path)
		if url.path == "/bin/stboard.exe/dn":
			self.answer("journeysObj = " + json.dumps(departures(parse_qs(url.query)), ensure_ascii=False))
		else:
			self.send_error(404)

	def do_POST(self):
		path = urlsplit(self.path).path
		body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
		if path == "/bin/query.exe/dny":
			self.answer(json.dumps(stop_list(parse_qs(body)), ensure_ascii=False))
		elif path == "/MvgLive/mvglive/rpc/clockService":
			# The current time in milliseconds as the sum of its first two fields
			now = int(time.time() * 1000)
			self.answer("//OK[%.1f,%.1f,[],0,7]" % (now - now % 1000, now % 1000))
		else:
			self.send_error(404)

	def answer(self, text):
		data = text.encode("utf-8")
		self.send_response(200)
		self.send_header("Content-Type", "text/plain; charset=utf-8")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)


if __name__ == "__main__":
	port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
	ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
