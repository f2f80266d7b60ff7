#!/usr/bin/env python3
"""Stand-in for the field server, which can't be had here: the calls that ApiService makes,
served at /api.php?path=..., with its state in memory, seeded from field_data.json.
Run: python3 stubs/field_server.py --port 8080"""
import argparse, datetime, email.parser, email.policy, itertools, json, os, secrets, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DONE = {"ZIYARET_EDILDI", "TAMAM", "TAMAMLANDI", "MUSTERI_ONAYI", "FATURALANDI", "TAHSIL_EDILDI"}
STATUSES = DONE | {"DEVAM", "YAPILAMADI"}
data = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "field_data.json"), encoding="utf-8"))
today = datetime.date.today().isoformat()
locations = {l["location_id"]: l for l in data["locations"]}
for route in data["routes"]:
    route.update(date=today, odometer={"start_km": None, "end_km": None, "started_at": None, "ended_at": None})
    for stop in route["stops"]:
        stop.update(status="PLANLANDI", completed=False, in_progress=False, visit_note=None, visited_at=None)
tokens, usages, photos, replies, ids, lock = {}, {}, {}, {}, itertools.count(1), threading.Lock()


class Refused(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def now():
    return datetime.datetime.now().isoformat(timespec="seconds")


def route_of(user):
    return next((r for r in data["routes"] if user["id"] in r["user_ids"]), None)


def route_json(route):
    done = sum(s["status"] in DONE for s in route["stops"])
    total = len(route["stops"])
    progress = {"completed": done, "total": total, "percent": round(done * 100 / total) if total else 0}
    return {k: v for k, v in route.items() if k != "user_ids"} | {"progress": progress}


def find_stop(user, item_id):
    route = route_of(user)
    stop = next((s for s in route["stops"] if s["route_item_id"] == item_id), None) if route else None
    if stop is None:
        raise Refused(404, "Rota durağı bulunamadı.")
    return route, stop


def material_json(m):
    stocks = [locations[int(k)] | {"quantity": q} for k, q in m["stocks"].items()]
    return {k: v for k, v in m.items() if k != "stocks"} | {"stocks": stocks}


def once(key, answer):
    """A repeated Idempotency-Key changes nothing and gets the first answer (a photo says duplicate)."""
    if key and key in replies:
        first = replies[key]
        return first | {"photo": first["photo"] | {"duplicate": True}} if "photo" in first else first
    reply = answer()
    if key:
        replies[key] = reply
    return reply


def add_usage(user, item_id, body, key):
    find_stop(user, item_id)
    def answer():
        material = next((m for m in data["materials"] if m["id"] == body.get("material_id")), None)
        if material is None:
            raise Refused(422, "Malzeme bulunamadı.")
        location = str(body.get("location_id"))
        if location not in material["stocks"]:
            raise Refused(422, "Stok konumu bulunamadı.")
        try:
            quantity = float(str(body.get("quantity")).replace(",", "."))
        except ValueError:
            raise Refused(422, "Malzeme miktarı geçersiz.")
        if quantity <= 0 or quantity > material["stocks"][location]:
            raise Refused(422, "Stok miktarı yetersiz.")
        material["stocks"][location] -= quantity
        usage = {"id": next(ids), "material_id": material["id"], "name": material["name"], "unit": material["unit"],
                 "location_id": int(location), "location_name": locations[int(location)]["location_name"],
                 "quantity": quantity, "chargeable": bool(body.get("chargeable")), "created_at": now()}
        usages.setdefault(item_id, []).append(usage)
        return {"material": usage}
    return once(key, answer)


def add_photo(user, item_id, headers, raw, key):
    find_stop(user, item_id)
    def answer():
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + headers.get("Content-Type", "").encode() + b"\r\n\r\n" + raw)
        parts = {p.get_param("name", header="content-disposition"): p for p in message.iter_parts()} if message.is_multipart() else {}
        if "photo" not in parts or "type" not in parts:
            raise Refused(422, "Fotoğraf ve türü gerekli.")
        photo, photo_type = parts["photo"], parts["type"].get_content().strip()
        if photo_type not in ("ONCE", "SONRA"):
            raise Refused(422, "Fotoğraf türü geçersiz.")
        photo_id = next(ids)
        url = f"/photos/{photo_id}"
        photos.setdefault(item_id, []).append({
            "id": photo_id, "name": photo.get_filename(), "type": photo_type, "mime_type": photo.get_content_type(),
            "created_at": now(), "uploaded_by": user["name"], "url": url, "bytes": photo.get_payload(decode=True)})
        return {"photo": {"id": photo_id, "type": photo_type, "url": url, "duplicate": False}}
    return once(key, answer)


def update_visit(user, item_id, body):
    route, stop = find_stop(user, item_id)
    status = body.get("status")
    if status not in STATUSES:
        raise Refused(422, "Ziyaret durumu geçersiz.")
    # The same rules as FieldRepository.updateVisit; the visit's own position is kept beside the stop.
    stop.update(status=status, completed=status in DONE, in_progress=status == "DEVAM", visit_note=body.get("note") or None,
                 visit_latitude=body.get("latitude") or None, visit_longitude=body.get("longitude") or None)
    if status in ("TAMAM", "ZIYARET_EDILDI") and not stop["visited_at"]:
        stop["visited_at"] = now()
    return {"route": route_json(route)}


def odometer(user, route_id, body, end):
    route = next((r for r in data["routes"] if r["id"] == route_id and user["id"] in r["user_ids"]), None)
    if route is None:
        raise Refused(404, "Rota bulunamadı.")
    km, meter = body.get("odometer_km"), route["odometer"]
    if not isinstance(km, int):
        raise Refused(422, "Kilometre geçersiz.")
    if end and meter["start_km"] is not None and km < meter["start_km"]:
        raise Refused(422, "Bitiş kilometresi başlangıçtan küçük olamaz.")
    meter.update({"end_km": km, "ended_at": now()} if end else {"start_km": km, "started_at": now()})
    return {"route": route_json(route)}


def handle(method, path, query, headers, raw):
    parts = path.strip("/").split("/")
    body = json.loads(raw or b"{}") if "json" in headers.get("Content-Type", "") else {}
    if (method, path) == ("POST", "login"):
        if not body.get("username") or not body.get("password"):
            raise Refused(422, "Kullanıcı adı ve şifre gerekli.")
        user = next((u for u in data["users"] if u["username"] == body["username"] and u["password"] == body["password"]), None)
        if user is None:
            raise Refused(401, "Kullanıcı adı veya şifre hatalı.")
        token = secrets.token_hex(16)
        tokens[token] = user
        return {"access_token": token, "user": {k: user[k] for k in ("id", "name", "username", "role")}}
    token = headers.get("Authorization", "").removeprefix("Bearer ")
    user = tokens.get(token)
    if user is None:
        raise Refused(401, "Oturum geçersiz; yeniden giriş yapın.")
    key = headers.get("Idempotency-Key")
    match method, parts:
        case "POST", ["logout"]:
            del tokens[token]
            return {}
        case "GET", ["routes", "my"]:
            route = route_of(user)
            return {"route": route_json(route) if route and route["date"] == today else None}
        case "POST", ["routes", route_id, ("start" | "end") as end] if route_id.isdigit():
            return odometer(user, int(route_id), body, end == "end")
        case "PUT", ["visits", item_id] if item_id.isdigit():
            return update_visit(user, int(item_id), body)
        case "POST", ["visits", item_id, "materials"] if item_id.isdigit():
            return add_usage(user, int(item_id), body, key)
        case "GET", ["visits", item_id, "materials"] if item_id.isdigit():
            find_stop(user, int(item_id))
            return {"materials": usages.get(int(item_id), [])}
        case "POST", ["visits", item_id, "photos"] if item_id.isdigit():
            return add_photo(user, int(item_id), headers, raw, key)
        case "GET", ["visits", item_id, "photos"] if item_id.isdigit():
            find_stop(user, int(item_id))
            return {"photos": [{k: v for k, v in p.items() if k != "bytes"} for p in photos.get(int(item_id), [])]}
        case "GET", ["visits"]:
            date = query.get("date", [today])[0]
            route = route_of(user)
            route = route if route and route["date"] == date else None
            return {"date": date, "route_id": route and route["id"], "visits": route["stops"] if route else []}
        case "GET", ["materials"]:
            return {"materials": [material_json(m) for m in data["materials"]]}
        case "GET", ["geo", "provinces"]:
            return {"provinces": list(data["provinces"])}
        case "GET", ["geo", "districts"]:
            return {"districts": data["provinces"].get(query.get("province", [""])[0], [])}
    raise Refused(404, "Bilinmeyen istek.")


class Handler(BaseHTTPRequestHandler):
    def serve(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if url.path.rstrip("/").split("/")[-1] != "api.php" or "path" not in query:
                raise Refused(404, "Bilinmeyen istek.")
            with lock:
                code, answer = 200, handle(self.command, query.pop("path")[0], query, self.headers, raw)
        except Refused as refused:
            code, answer = refused.code, {"error": str(refused)}
        except (ValueError, AttributeError):
            code, answer = 400, {"error": "İstek çözümlenemedi."}
        out = json.dumps(answer, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = do_PUT = serve


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument("--port", type=int, default=8080)
    port = parser.parse_args().port
    print(f"field stand-in server on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
