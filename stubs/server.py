#!/usr/bin/env python3
# Stand-in for the app's server, for runs and tests on this machine (the maker's server can't be
# had). It serves every path that the app's ai/ code calls, over HTTPS on 127.0.0.1, and computes
# each answer from the request by plain rules; photos are read with Debian's tesseract-ocr.
#   python3 stubs/server.py --certdir target/stub [--port N]
# Prints "port N" when ready, and "otp <phone> <code>" for every code it "sends" by SMS.
import argparse, base64, hashlib, hmac, json, os, random, re, secrets, ssl, subprocess
import tempfile, threading, time, unicodedata
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KEY = b""            # signing key, taken from the certificate's key so tokens outlive a restart
LOCK = threading.Lock()
REVOKED = set()      # user ids whose account was deleted
CHALLENGES = {}      # challenge_id -> {phone, code, kind, exp}
GRANTS = {}          # checkup/gene access token -> {phone, kind, user, exp}
GUIDANCE = {"model": "stand-in-rules", "prompt_version": "stand-in-1"}
CJK = "\u4e00-\u9fff"


class Fail(Exception):
    def __init__(self, status, msg, code):
        super().__init__(msg)
        self.status, self.msg, self.code = status, msg, code


def say(line):
    with LOCK:
        print(line, flush=True)


def b64u(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()


def sign(text):
    return b64u(hmac.new(KEY, text.encode(), hashlib.sha256).digest())


def digest(*parts):
    return hashlib.sha256("\x1f".join(map(str, parts)).encode()).hexdigest()


def seeded(*parts):
    return random.Random(digest(*parts))


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def fmt(v):
    return str(int(v)) if float(v).is_integer() else f"{v:.1f}"


def text_of(v):
    return v if isinstance(v, str) else ""


def lst(v):
    return v if isinstance(v, list) else []


def dct(v):
    return v if isinstance(v, dict) else {}


# ---------------------------------------------------------------- routing

ROUTES = {}


def route(method, tail):
    def add(fn):
        ROUTES[(method, tail)] = fn
        return fn
    return add


class Handler(BaseHTTPRequestHandler):
    server_version = "stand-in"

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_DELETE(self): self.dispatch("DELETE")
    def do_PUT(self): self.dispatch("PUT")

    def dispatch(self, method):
        # The path's tail after any prefix ("/", "/tg/", ...) names the route; "//" counts as "/".
        path = re.sub(r"/+", "/", self.path.split("?")[0])
        tails = [t for _, t in ROUTES if path == "/" + t or path.endswith("/" + t)]
        try:
            n = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(n) if n > 0 else b""
            if not tails:
                raise Fail(404, "没有这个接口", "NOT_FOUND")
            tail = max(tails, key=len)
            fn = ROUTES.get((method, tail))
            if fn is None:
                raise Fail(405, "不支持的请求方法", "METHOD_NOT_ALLOWED")
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise Fail(400, "请求体不是 JSON", "BAD_REQUEST")
            if not isinstance(body, dict):
                raise Fail(400, "请求体应是 JSON 对象", "BAD_REQUEST")
            user = None if tail == "auth/anon" else user_of(self.headers.get("Authorization", ""))
            result = fn(body, user)
        except Fail as e:
            return self.send_json(e.status, {"error": e.msg, "code": e.code})
        except Exception as e:   # a fault here still answers in the shape the app reads
            self.log_error("%s: %r", self.path, e)
            return self.send_json(500, {"error": f"服务内部错误：{e}", "code": "INTERNAL"})
        if isinstance(result, dict):
            return self.send_json(200, result)
        # A generator: server-sent events, one "data: " line each, written as they come.
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream; charset=utf-8")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        try:
            for ev in result:
                data = ev if isinstance(ev, str) else json.dumps(ev, ensure_ascii=False)
                self.wfile.write(f"data: {data}\n\n".encode())
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError, ssl.SSLError):
            pass

    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


# ---------------------------------------------------------------- session

def user_of(header):
    parts = header[7:].split(".") if header.startswith("Bearer ") else []
    if len(parts) == 3 and hmac.compare_digest(sign(parts[0] + "." + parts[1]), parts[2]):
        try:
            claims = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
        except ValueError:
            claims = {}
        if claims.get("exp", 0) > time.time() and claims.get("sub") not in REVOKED:
            return claims["sub"]
    raise Fail(401, "登录状态已失效，请重试", "AUTH_REQUIRED")


@route("POST", "auth/anon")
def auth_anon(b, user):
    uid = "u_" + secrets.token_hex(8)
    t = int(time.time())
    head = b64u(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    payload = b64u(json.dumps({"sub": uid, "iat": t, "exp": t + 7 * 86400}).encode())
    return {"access_token": f"{head}.{payload}.{sign(head + '.' + payload)}", "user_id": uid,
            "expires_in": 7 * 86400}


@route("DELETE", "account")
def delete_account(b, user):
    with LOCK:
        REVOKED.add(user)
        for k in [k for k, g in GRANTS.items() if g["user"] == user]:
            del GRANTS[k]
    return {"deleted": True, "user_id": user}


# ---------------------------------------------------------------- chat

TOPICS = [  # words in the message -> topic and a piece of advice
    (r"血压|高压|低压|降压", "血压", "血压建议每天早晚静坐 5 分钟后各测一次并记下来，盐每天不超过 5 克。"),
    (r"血糖|糖尿病|控糖|糖化", "血糖", "控糖先从主食换一半粗粮、少喝含糖饮料做起，饭后散步 15 分钟对餐后血糖很有帮助。"),
    (r"血脂|胆固醇|甘油三酯|他汀", "血脂", "血脂偏高时少吃肥肉、油炸和动物内脏，多吃燕麦、豆类和深海鱼，3 个月后复查。"),
    (r"睡|失眠|熬夜", "睡眠", "睡眠可以先固定起床时间，睡前 1 小时放下手机，下午之后少喝咖啡和浓茶。"),
    (r"运动|跑步|走路|健身|锻炼|步", "运动", "运动从每周 150 分钟中等强度开始，能说话但唱不了歌的强度就合适。"),
    (r"吃|饮食|减肥|体重|减重|胖", "饮食", "饮食上每餐先吃蔬菜、再吃蛋白质、最后吃主食，晚饭七分饱。"),
    (r"药|服用|剂量", "用药", "用药的调整请以医生意见为准，我可以帮你记好每次服药和不舒服的情况。"),
    (r"累|压力|焦虑|烦|难过|低落", "情绪", "压力大的时候试试每天 10 分钟散步或深呼吸，也可以把担心的事跟我说说。"),
    (r"开心|不错|高兴|心情好", "心情", "心情好的时候很适合养成新习惯，比如今天多走 2000 步。"),
    (r"头痛|头疼|头晕|胸闷|心慌|胃", "症状", "这个症状请记下出现的时间和持续多久；如果加重或伴有胸痛、呼吸困难，请及时就医。"),
]


def reply_for(message, profile_md, turns, intent):
    quote = message.strip().replace("\n", " ")
    quote = quote if len(quote) <= 24 else quote[:24] + "…"
    found = [(words, advice) for words, _, advice in TOPICS if re.search(words, message)]
    parts = [f"收到，你说的是「{quote}」。"]
    for words, advice in found[:3]:
        parts.append(advice)
        line = next((l.strip("-* ") for l in profile_md.splitlines() if re.search(words, l) and len(l) < 80 and not l.startswith("（")), "")
        if line:
            parts.append(f"结合你档案里的「{line}」，这一点对你尤其重要。")
    if not found:
        parts.append("能再多说一点吗？比如什么时候开始、持续多久、平时的作息和饮食怎样，我好给你更具体的建议。")
    if re.search(r"[?？吗呢]\s*$", message):
        parts.append("如果我的回答不够清楚，随时接着问我。")
    if intent and intent != "chat":
        parts.insert(1, f"这次按「{intent}」来聊，前面已有 {turns - 1} 条对话。")
    return "".join(parts)


@route("POST", "chat")
def chat(b, user):
    ctx = dct(b.get("context"))
    history = [m for m in lst(ctx.get("history")) if isinstance(m, dict)]
    last = next((text_of(m.get("content")) for m in reversed(history) if m.get("role") == "user"), "")

    def events():
        if not last.strip():
            yield {"error": "没有收到你的消息，请再说一次。"}
            return
        text = reply_for(last, text_of(ctx.get("profile_md")), len(history), text_of(ctx.get("intent")))
        for piece in re.findall(r".{1,8}", text, re.S):
            yield {"delta": piece}
            time.sleep(0.02)
        yield "[DONE]"
    return events()


@route("POST", "chat-summary")
def chat_summary(b, user):
    history = [m for m in lst(b.get("history")) if isinstance(m, dict)]
    said = [text_of(m.get("content")).strip() for m in history if m.get("role") == "user"]
    said = [s for s in said if s]
    topics = [name for words, name, _ in TOPICS if any(re.search(words, s) for s in said)]
    parts = [text_of(b.get("previous_summary")).strip().rstrip("。")]
    parts.append(f"又聊了 {len(history)} 条" + (f"，话题：{'、'.join(topics)}" if topics else ""))
    if said:
        parts.append("用户说过：" + "；".join(s[:30] for s in said[-6:]))
    return {"summary": "。".join(p for p in parts if p)[:600]}


# ---------------------------------------------------------------- checkup reports

SYSTEMS = [
    (r"尿蛋白|尿糖|尿潜血|尿比重|尿白细胞|尿酮|尿胆|PRO\b", "尿常规"),
    (r"血糖|葡萄糖|糖化|GLU|HbA1c|胰岛素", "血糖"),
    (r"红细胞|白细胞|血红蛋白|血小板|中性粒|淋巴|单核|嗜酸|嗜碱|RBC|WBC|HGB|\bHb\b|PLT|MCV|MCH|RDW|HCT", "血常规"),
    (r"胆固醇|甘油三酯|脂蛋白|LDL|HDL|\bTC\b|\bTG\b|载脂", "血脂"),
    (r"ALT|AST|GGT|转氨酶|转移酶|转肽酶|胆红素|白蛋白|球蛋白|总蛋白|碱性磷酸酶|ALP", "肝功能"),
    (r"肌酐|尿素|尿酸|eGFR|胱抑素|\bCr\b|BUN|\bUA\b", "肾功能"),
    (r"TSH|FT3|FT4|\bT3\b|\bT4\b|甲状腺", "甲状腺功能"),
    (r"CEA|AFP|CA\d|PSA|癌胚|甲胎|肿瘤", "肿瘤标志物"),
    (r"钾|钠|氯|钙|镁|磷", "电解质"),
    (r"血压|收缩压|舒张压|心率|脉搏|身高|体重|BMI|腰围", "一般检查"),
]
QUAL = {"阴性", "阳性", "弱阳性", "正常", "异常", "未见异常", "+", "++", "+++", "-", "±"}
POSITIVE = {"阳性", "弱阳性", "异常", "+", "++", "+++"}
NUMBER = r"[<>≤≥]?-?\d+(?:\.\d+)?"
RANGE = r"(?<![\w^/.])([<>≤≥]\s*\d+(?:\.\d+)?|\d+(?:\.\d+)?\s*[-~—–]\s*\d+(?:\.\d+)?)(?![\w/^])"
NOT_ITEM = r"日期|电话|编号|年龄|性别|姓名|页|地址|\bNo\b|\bID\b"


def system_of(name):
    return next((s for words, s in SYSTEMS if re.search(words, name, re.I)), "")


def num(v):
    m = re.match(r"^\s*[<>≤≥]?\s*(-?\d+(?:\.\d+)?)", str(v))
    return float(m.group(1)) if m else None


def judge(value, ref, arrow=""):
    """Status of a value against its reference: normal / high / low / watch."""
    v = num(value)
    m = re.match(r"^\s*(-?\d+(?:\.\d+)?)\s*[-~—–]\s*(-?\d+(?:\.\d+)?)\s*$", ref)
    if v is not None and m:
        lo, hi = float(m.group(1)), float(m.group(2))
        return "low" if v < lo else "high" if v > hi else "normal"
    m = re.match(r"^\s*([<≤>≥])\s*(-?\d+(?:\.\d+)?)", ref)
    if v is not None and m:
        bound = float(m.group(2))
        if m.group(1) in "<≤":
            return "high" if v > bound or (m.group(1) == "<" and v == bound) else "normal"
        return "low" if v < bound or (m.group(1) == ">" and v == bound) else "normal"
    if value in POSITIVE and ref in ("阴性", "-", "正常", "未见异常"):
        return "watch"
    return {"↑": "high", "H": "high", "高": "high", "↓": "low", "L": "low", "低": "low"}.get(arrow, "normal")


def note_for(status, ref):
    return {"high": f"高于参考范围（{ref}）" if ref else "偏高", "low": f"低于参考范围（{ref}）" if ref else "偏低",
            "watch": "定性结果异常，建议复查或咨询医生"}.get(status, "")


def clean(line):
    s = unicodedata.normalize("NFKC", line).strip()
    s = re.sub(rf"(?<=[{CJK}])\s+(?=[{CJK}()])|(?<=[{CJK}()])\s+(?=[{CJK}])", "", s)
    return re.sub(r"\s*([↑↓])", r" \1", s)


def parse_line(line, strict=True):
    """One 'name value unit reference' line (optionally numbered) -> item, or None."""
    toks = clean(line).split()
    no = None
    if len(toks) > 2 and re.fullmatch(r"\d{1,3}[.、)]?", toks[0]) and not re.fullmatch(NUMBER, toks[1]):
        no, toks = int(re.match(r"\d+", toks[0]).group()), toks[1:]
    i = next((i for i in range(1, len(toks)) if re.fullmatch(NUMBER, toks[i]) or toks[i] in QUAL), 0)
    if not i:
        return None
    name = " ".join(toks[:i]).strip(":：")
    if not re.search(rf"[{CJK}A-Za-z]", name) or re.search(NOT_ITEM, name) or len(name) > 30:
        return None
    value, arrow, rest = toks[i], "", []
    for t in toks[i + 1:]:
        if t in ("↑", "↓", "H", "L", "高", "低"):
            arrow = t
        else:
            rest.append(t)
    rest = " ".join(rest)
    if value in QUAL:
        ref = next((t for t in rest.split() if t in QUAL), "")
        unit = ""
    else:
        m = re.search(RANGE, rest)
        ref = re.sub(r"\s+", "", m.group(1)) if m else ""
        unit = (rest[:m.start()] + rest[m.end():]).strip() if m else rest.strip()
        unit = unit.split()[0] if unit else ""
        if strict and not ref and not unit:
            return None
    if re.search(NOT_ITEM, unit):
        return None
    status = judge(value, ref, arrow)
    item = {"name": name, "value": value, "unit": unit, "reference": ref, "status": status,
            "note": note_for(status, ref), "sys": system_of(name)}
    if no is not None:
        item["no"] = no
    return item


def read_report(text, strict=True):
    """Items, sections and the report's date/provider found in one page's text."""
    items, section = [], ""
    for line in text.splitlines():
        item = parse_line(line, strict)
        flat = re.sub(r"[\s【】\[\]<>《》:：]", "", clean(line))
        if item is None:
            if 2 <= len(flat) <= 12 and re.fullmatch(rf"[{CJK}()]+", flat) and \
                    re.search(r"常规|功能|血脂|血糖|检查|标志物|甲状腺|电解质|免疫|生化", flat):
                section = flat
            continue
        item["sys"] = item["sys"] or section or "其他"
        item["section"] = section or "报告正文"
        items.append(item)
    date = ""
    for line in sorted(text.splitlines(), key=lambda l: not re.search(r"日期|体检|检查|报告|date", l, re.I)):
        m = re.search(r"(20\d{2})\s*[-/.年]\s*(\d{1,2})\s*[-/.月]\s*(\d{1,2})", line)
        if m:
            date = "%s-%02d-%02d" % (m.group(1), int(m.group(2)), int(m.group(3)))
            break
    m = re.search(rf"[{CJK}()]{{2,24}}?(?:医院|体检中心|健康管理中心|门诊部|卫生院|检验所)",
                  re.sub(rf"(?<=[{CJK}])[ \t]+(?=[{CJK}])", "", text))
    return {"items": items, "meta": {"date": date, "provider": m.group(0) if m else ""}}


def ocr(data_url):
    m = re.match(r"data:image/(\w+);base64,(.+)$", text_of(data_url), re.S)
    if not m:
        raise Fail(400, "图片应为 data:image/...;base64 格式", "BAD_IMAGE")
    try:
        raw = base64.b64decode(m.group(2))
    except ValueError:
        raise Fail(400, "图片数据无法解码", "BAD_IMAGE")
    with tempfile.NamedTemporaryFile(suffix="." + m.group(1)) as f:
        f.write(raw)
        f.flush()
        r = subprocess.run(["tesseract", f.name, "-", "-l", "chi_sim+eng"], capture_output=True,
                           timeout=240, env={**os.environ, "OMP_THREAD_LIMIT": "1"})
    if r.returncode != 0:
        raise Fail(422, "图片无法识别", "OCR_FAILED")
    return r.stdout.decode("utf-8", "replace")


@route("POST", "checkup-parse")
def checkup_parse(b, user):
    pages = [p for p in lst(b.get("pages")) if isinstance(p, dict)]
    if not pages:
        raise Fail(400, "没有要识别的页面", "BAD_REQUEST")
    strict = not text_of(b.get("hint"))   # a rescan with a hint also takes lines without unit/reference
    out = []
    for p in pages:
        try:
            text = text_of(p.get("text"))
            found = read_report(text, strict)
            if not found["items"] and lst(p.get("images")):
                text = "\n".join(ocr(u) for u in lst(p.get("images")))
                found = read_report(text, strict)
            if not text.strip():
                raise Fail(422, "这一页没有可读的内容", "EMPTY_PAGE")
            out.append({"page": p.get("page"), **found})
        except (Fail, subprocess.TimeoutExpired) as e:
            out.append({"page": p.get("page"), "error": getattr(e, "msg", "识别超时")})
    return {"pages": out}


def name_key(name):
    return re.sub(r"\([^)]*\)|\s", "", unicodedata.normalize("NFKC", name)).upper()


@route("POST", "checkup-merge")
def checkup_merge(b, user):
    pages = sorted((p for p in lst(b.get("pages")) if isinstance(p, dict)),
                   key=lambda p: p.get("page") if isinstance(p.get("page"), int) else 0)
    metrics, seen, meta, rows = [], set(), {"date": "", "provider": ""}, {}
    for p in pages:
        for k in meta:
            meta[k] = meta[k] or text_of(dct(p.get("meta")).get(k))
        for it in (i for i in lst(p.get("items")) if isinstance(i, dict)):
            if isinstance(it.get("no"), int):
                nos, on = rows.setdefault(text_of(it.get("section")) or text_of(it.get("sys")), (set(), set()))
                nos.add(it["no"])
                on.add(p.get("page"))
            key = name_key(text_of(it.get("name")))
            if key and key not in seen:
                seen.add(key)
                metrics.append({k: text_of(it.get(k)) for k in
                                ("name", "value", "unit", "reference", "status", "note", "sys")})
                metrics[-1]["order"] = len(metrics) - 1
    gaps = [{"pages": sorted(on), "section": sec, "missing": [n for n in range(min(nos), max(nos)) if n not in nos]}
            for sec, (nos, on) in rows.items() if len(nos) < max(nos) - min(nos) + 1]
    return {"metrics": metrics, "meta": meta, "gaps": gaps}


# ---------------------------------------------------------------- medicine labels

FORMS = [("缓释片", "缓释片"), ("肠溶片", "肠溶片"), ("分散片", "片剂"), ("胶囊", "胶囊"), ("颗粒", "颗粒剂"),
         ("口服液", "口服液"), ("注射液", "注射液"), ("滴眼液", "滴眼液"), ("软膏", "软膏"), ("片", "片剂"), ("丸", "丸剂")]
CATEGORIES = [(r"他汀", "降脂药"), (r"地平|沙坦|普利|洛尔|利尿", "降压药"), (r"二甲双胍|格列|列汀|胰岛素|阿卡波糖", "降糖药"),
              (r"布洛芬|对乙酰氨基酚|阿司匹林|双氯芬酸", "解热镇痛药"), (r"阿莫西林|头孢|沙星|霉素", "抗菌药"),
              (r"拉唑|替丁", "胃药"), (r"氯吡格雷|华法林", "抗血栓药"), (r"维生素|钙|铁|叶酸", "维生素与矿物质")]
CN_NUM = {"一": 1, "二": 2, "两": 2, "三": 3, "四": 4, "半": 0.5}


def section_text(text, heads):
    """What follows the first of these headings on a label, up to the next heading."""
    for head in heads.split("|"):
        m = re.search(rf"{head}\s*[】\]]?\s*[:：]?\s*(.+?)(?=\n\s*\n|【|\n\s*[{CJK}]{{2,6}}\s*[:：]|$)", text, re.S)
        if m:
            return re.sub(r"\s+", " ", m.group(1)).strip()
    return ""


def sentences(s):
    return [x.strip() for x in re.split(r"[。；;]", s) if len(x.strip()) >= 2][:5]


def read_label(text):
    flat = re.sub(rf"(?<=[{CJK}])[ \t]+(?=[{CJK}])", "", unicodedata.normalize("NFKC", text))
    form_words = "|".join(w for w, _ in FORMS)
    generic = section_text(flat, "通用名称|通用名|药品名称")
    generic = generic.split()[0] if generic else ""
    named = [m.group(0) for m in re.finditer(rf"[{CJK}]{{2,12}}?(?:{form_words})", flat) if not re.search(r"每|次|日|用", m.group(0))]
    named += re.findall(r"[A-Z][A-Za-z ]{2,30}?(?:Tablets?|Capsules?|Granules|Injection|Syrup)", flat)
    name = generic or (named[0] if named else "")
    if not name:
        return {"is_medicine": False}
    brand = section_text(flat, "商品名称|商品名").split(" ")[0]
    strength = re.search(r"\d+(?:\.\d+)?\s*(?:mg|g|μg|ug|ml|mL|IU|万单位)(?:\s*[×xX*]\s*\d+\s*(?:片|粒|袋|支))?", flat)
    maker = section_text(flat, "生产企业|企业名称").split(" ")[0] or \
        next(iter(re.findall(rf"[{CJK}()]{{2,24}}(?:有限公司|制药厂|药业|制药)", flat)), "")
    usage = section_text(flat, "用法用量|用法与用量")
    kind = "非处方药" if re.search(r"OTC|非处方", flat) else ""
    kind = next((c for w, c in CATEGORIES if re.search(w, name)), kind) or ("处方药" if "处方" in flat else "")
    times = re.search(r"(?:一日|每日|每天|日)\s*(\d|[一二两三四])\s*次", usage)
    amount = re.search(r"(?:一次|每次)\s*(\d+(?:\.\d+)?|[一二两三四半])\s*(片|粒|袋|支|ml|mL|mg|g|丸)", usage)
    meal = next((v for w, v in [("饭前|餐前", "before"), ("饭后|餐后", "after"), ("睡前", "bed"),
                                ("空腹", "empty"), ("随餐|进餐时", "with")] if re.search(w, usage)), None)
    return {
        "is_medicine": True, "name": name, "generic_name": generic or re.sub(r"\(.*?\)", "", name), "brand": brand,
        "strength": strength.group(0).replace(" ", "") if strength else "",
        "form": next((f for w, f in FORMS if name.endswith(w)), ""),
        "manufacturer": maker,
        "category": kind, "purpose": section_text(flat, "适应症|适应证|功能主治|作用类别"), "usage": usage,
        "storage": section_text(flat, "贮藏|储藏|贮存"),
        "cautions": sentences(section_text(flat, "注意事项|禁忌")),
        "side_effects": sentences(section_text(flat, "不良反应")),
        "interactions": sentences(section_text(flat, "药物相互作用")),
        "suggested": {
            "times_per_day": (int(times.group(1)) if times.group(1).isdigit() else CN_NUM[times.group(1)]) if times else None,
            "amount": (float(amount.group(1)) if amount.group(1)[0].isdigit() else CN_NUM[amount.group(1)]) if amount else None,
            "unit": amount.group(2) if amount else None, "meal": meal,
            "as_needed": bool(re.search(r"必要时|需要时|疼痛时|发热时|按需", usage)),
        },
    }


@route("POST", "med-parse")
def med_parse(b, user):
    images = lst(b.get("images"))[:3]
    if not images:
        raise Fail(400, "没有收到图片", "BAD_REQUEST")
    try:
        text = "\n\n".join(ocr(u) for u in images)
    except subprocess.TimeoutExpired:
        raise Fail(504, "识别超时，请稍后再试", "OCR_TIMEOUT")
    return read_label(text)


# ---------------------------------------------------------------- health log

SPORTS = "快走|散步|走路|跑步|慢跑|骑车|骑行|游泳|健身|力量|瑜伽|羽毛球|乒乓球|篮球|足球|跳绳|爬山|太极|跳舞"
EMERGENCY = ["胸痛", "胸口痛", "胸闷", "呼吸困难", "喘不上气", "口角歪", "嘴歪", "说话不清", "一侧无力",
             "晕倒", "昏迷", "意识不清", "抽搐", "呕血", "吐血", "黑便", "便血"]
SYMPTOMS = {"头痛": "头痛", "头疼": "头痛", "头晕": "头晕", "乏力": "乏力", "失眠": "失眠", "胃疼": "胃疼",
            "胃痛": "胃疼", "腹泻": "腹泻", "拉肚子": "腹泻", "便秘": "便秘", "咳嗽": "咳嗽", "发烧": "发烧",
            "发热": "发烧", "心慌": "心慌", "心悸": "心慌", "腰疼": "腰疼", "关节痛": "关节痛", "恶心": "恶心",
            "嗓子疼": "嗓子疼", "胸痛": "胸痛", "胸闷": "胸闷"}
MOODS = [("很开心", 5), ("开心", 4), ("不错", 4), ("还行", 3), ("一般", 3), ("烦", 2), ("焦虑", 2),
         ("压力大", 2), ("累", 2), ("低落", 1), ("难过", 1), ("崩溃", 1)]
FOODS = "米饭|面条|馒头|包子|粥|青菜|蔬菜|水果|苹果|香蕉|鸡蛋|牛奶|酸奶|豆浆|猪肉|牛肉|羊肉|鸡肉|鱼|虾|豆腐|沙拉|面包|饺子|火锅|烧烤|奶茶|可乐|蛋糕"
MEALS = [("早餐|早饭|早上", "早餐"), ("午餐|午饭|中午", "午餐"), ("晚餐|晚饭|晚上", "晚餐"), ("加餐|宵夜|夜宵", "加餐")]


def cn_amount(s):
    if re.fullmatch(r"[\d.]+", s):
        return float(s)
    d = {"一": 1, "二": 2, "两": 2, "三": 3, "四": 4, "五": 5, "六": 6, "七": 7, "八": 8, "九": 9}
    v = 0.5 if s == "半" else 0.0
    if "十" in s:
        a, _, c = s.partition("十")
        v = d.get(a, 1) * 10 + d.get(c[:1], 0)
    elif s[:1] in d:
        v = d[s[:1]]
    return v + (0.5 if s.endswith("半") and len(s) > 1 else 0)


def entry(kind, title, value_text, v1=0.0, v2=0.0, unit="", flag="normal", **extra):
    return {"kind": kind, "title": title, "value_text": value_text, "v1": v1, "v2": v2, "unit": unit,
            "flag": flag, "items": [], **extra}


def log_entries(text, meds, hour):
    out = []
    m = re.search(r"(?<![\d/])(\d{2,3})\s*[/／]\s*(\d{2,3})(?![\d/])", text)
    if m and 260 > int(m.group(1)) > int(m.group(2)) and int(m.group(1)) >= 60:
        s, d = int(m.group(1)), int(m.group(2))
        flag = "alert" if s >= 180 or d >= 110 else "high" if s >= 140 or d >= 90 else "low" if s < 90 else "normal"
        mark = "" if flag == "normal" else " · 偏低" if flag == "low" else " · 偏高"
        out.append(entry("bp", "血压", f"{s}/{d} mmHg{mark}", s, d, "mmHg", flag))
    m = re.search(r"血糖\D{0,6}(\d{1,2}(?:\.\d)?)", text)
    if m:
        g = float(m.group(1))
        flag = "alert" if g < 3.9 or g > 16.7 else "high" if g >= (7.0 if "空腹" in text else 11.1) else "normal"
        out.append(entry("glucose", "血糖", f"{fmt(g)} mmol/L", g, 0, "mmol/L", flag))
    m = re.search(r"(\d{2,3}(?:\.\d)?)\s*(公斤|kg|KG|千克|斤)", text)
    if m:
        kg = float(m.group(1)) / (2 if m.group(2) == "斤" else 1)
        out.append(entry("weight", "体重", f"{fmt(kg)} kg", kg, 0, "kg"))
    m = re.search(r"睡(?:了|眠)?\s*(\d{1,2}(?:\.\d)?|[一二两三四五六七八九十半]+)\s*个?(?:多)?(?:小时|钟头)", text)
    if m:
        h = cn_amount(m.group(1))
        out.append(entry("sleep", "睡眠", f"约 {fmt(h)} 小时" + (" · 偏少" if h < 6 else ""), h, 0, "小时",
                         "low" if h < 6 else "normal"))
    m = re.search(rf"({SPORTS})[^\d一二三四五六七八九十两半]{{0,6}}([\d.]+|[一二三四五六七八九十两半]+)\s*个?(小时|分钟|钟头)", text) or \
        re.search(rf"([\d.]+|[一二三四五六七八九十两半]+)\s*个?(小时|分钟|钟头)的?({SPORTS})", text)
    if m:
        g = m.groups()
        sport, amount, unit = (g[0], g[1], g[2]) if re.fullmatch(SPORTS, g[0]) else (g[2], g[0], g[1])
        minutes = cn_amount(amount) * (1 if unit == "分钟" else 60)
        strong = 3 if re.search(r"很累|高强度|冲刺", text) else 1 if re.search(r"轻松|慢慢", text) else 2
        if minutes > 0:
            name = {"走路": "快走", "骑行": "骑车"}.get(sport, sport)
            out.append(entry("exercise", name, f"{int(minutes)} 分钟 · {['', '轻松', '适中', '较累'][strong]}", minutes, strong))
    m = re.search(r"(\d{3,6})\s*步", text)
    if m and not any(e["kind"] == "exercise" for e in out):
        steps = int(m.group(1))
        out.append(entry("exercise", "快走", f"{steps} 步 · 约 {steps // 100} 分钟", steps // 100, 2))
    for word in dict.fromkeys([SYMPTOMS[w] for w in SYMPTOMS if w in text] + [w for w in EMERGENCY if w in text]):
        out.append(entry("symptom", word, "", 1))
    mood = next(((w, v) for w, v in MOODS if w in text), None)
    if mood:
        out.append(entry("mood", "心情", {5: "很好", 4: "不错", 3: "一般", 2: "不太好"}.get(mood[1], "很差"), mood[1]))
    named = [m for m in meds if m and m in text]
    for med in named:
        out.append(entry("med", "服药", f"已服 {med}", med_name=med))
    if not named and re.search(r"吃了药|吃过药|服了药|吃药了|已服药", text):
        out.append(entry("med", "服药", "已服"))
    foods = re.findall(FOODS, text)
    ate = re.search(r"(?:吃了|喝了)([^，。,；;]+)", text)
    if not foods and ate and "药" not in ate.group(1):   # foods the list doesn't name: the words after 吃了/喝了
        foods = [f.strip() for f in re.split(r"[、和跟及与]", ate.group(1)) if f.strip()]
    if foods and re.search(r"吃|喝", text):
        meal = next((v for w, v in MEALS if re.search(w, text)), None) or \
            ("早餐" if hour < 10 else "午餐" if hour < 15 else "晚餐" if hour < 21 else "加餐")
        e = entry("diet", meal, "、".join(dict.fromkeys(foods))[:30])
        e["items"] = list(dict.fromkeys(foods))
        out.append(e)
    return out


@route("POST", "log-parse")
def log_parse(b, user):
    text = text_of(b.get("text"))
    meds = [m for m in lst(b.get("meds")) if isinstance(m, str)]
    try:
        hour = datetime.fromisoformat(text_of(b.get("now")).replace("Z", "+00:00")).astimezone().hour
    except ValueError:
        hour = datetime.now().hour
    entries = log_entries(text, meds, hour)
    red = None
    bp = next((e for e in entries if e["kind"] == "bp" and e["flag"] == "alert"), None)
    glu = next((e for e in entries if e["kind"] == "glucose" and e["flag"] == "alert"), None)
    if any(w in text for w in EMERGENCY):
        red = "你提到的症状可能需要尽快就医。症状严重或持续不缓解，请立即拨打 120。"
    elif bp:
        red = f"血压 {int(bp['v1'])}/{int(bp['v2'])} 明显偏高。请静坐 5 分钟后再量一次；仍 ≥180/110 或伴头痛、胸痛，请尽快就医。"
    elif glu:
        red = f"血糖 {fmt(glu['v1'])} " + ("偏低，请马上吃 15 克左右的糖，15 分钟后复测。" if glu["v1"] < 3.9
                                         else "明显偏高，请多喝水并尽快联系医生。")
    if entries:
        said = "、".join(e["title"] + (f" {e['value_text']}" if e["value_text"] and e["kind"] != "diet" else "") for e in entries)
        reply = f"记下了：{said}。"
        high = [e["title"] for e in entries if e["flag"] in ("high", "alert", "low")]
        reply += f"{'、'.join(high)}不在理想范围，接下来几天多留意一下。" if high else "继续保持记录，趋势会越来越清楚。"
    else:
        reply = "已经当作备注记下了。"
    return {"entries": entries, "red_flag": {"level": "urgent", "message": red} if red else None, "reply": reply}


# ---------------------------------------------------------------- plans from the context digest

CONDITIONS = {   # what the context or request names -> condition key
    "bp": r"高血压|血压偏高|降压|收缩压|舒张压|血压\s*1[4-9]\d/",
    "lipid": r"血脂|胆固醇|甘油三酯|LDL|脂蛋白|他汀",
    "glucose": r"糖尿病|血糖|糖化|二甲双胍|胰岛素|糖前期",
    "uric": r"尿酸|痛风",
    "liver": r"脂肪肝|转氨酶|ALT|AST|GGT",
    "weight": r"肥胖|超重|减重|减肥|减脂|BMI\s*(?:2[4-9]|[3-9]\d)",
    "heart": r"冠心病|心梗|心脏|卒中|中风",
    "anemia": r"贫血|血红蛋白[^；\n]*偏低|铁蛋白",
    "bone": r"骨质疏松|骨密度|补钙",
    "aldh2": r"ALDH2|酒精代谢",
    "mthfr": r"MTHFR|叶酸",
    "statin": r"他汀",
    "warfarin": r"华法林",
    "joint": r"膝|关节痛|关节炎|腰疼|腰痛|腰椎",
}


def found(text, request=""):
    """Condition key -> the piece of the context (or the request) that names it, with its line's heading."""
    pieces = []
    for line in (l.strip("-* ") for l in text.splitlines() if l.strip()):
        head = line.split("：")[0] if "：" in line else ""
        pieces += [p if "：" in p or not head else f"{head}：{p}" for p in re.split(r"[；，]", line)]
    pieces.sort(key=lambda p: ["checkup", "condition", "gene", "family", "lifestyle"].index(source_kind(p)))
    if request.strip():
        pieces.append(f"你的要求「{request.strip()[:30]}」")
    out = {}
    for key, words in CONDITIONS.items():
        piece = next((p for p in pieces if re.search(words, p, re.I)), None)
        if piece:
            out[key] = piece[:40]
    return out


def number(pattern, text, default=0.0):
    m = re.search(pattern, text)
    return float(m.group(1).replace(",", ".")) if m else default


FOOD_RULES = {  # key -> eat more [(name, emoji, aliases)], eat less [(name, emoji, aliases, avoid)], nutrient
    "lipid": ([("燕麦", "🥣", ["燕麦片"]), ("深海鱼", "🐟", ["三文鱼", "鲭鱼"])],
              [("肥肉", "🥓", ["五花肉"], False), ("油炸食品", "🍟", ["炸鸡", "油条"], False)],
              ("膳食纤维", ["燕麦", "豆类", "蔬菜"], "")),
    "glucose": ([("全谷物", "🌾", ["糙米", "荞麦"]), ("绿叶菜", "🥬", ["菠菜", "油菜"])],
                [("含糖饮料", "🥤", ["奶茶", "可乐"], True), ("白米白面", "🍚", ["白米饭", "馒头"], False)],
                ("膳食纤维", ["全谷物", "蔬菜"], "")),
    "bp": ([("香蕉", "🍌", []), ("芹菜", "🥬", [])],
           [("咸菜", "🥒", ["榨菜", "腌菜"], False), ("加工肉", "🌭", ["火腿", "腊肉"], False)],
           ("钾", ["香蕉", "土豆", "菠菜"], "肾功能不全者补钾前先问医生")),
    "uric": ([("低脂奶", "🥛", ["牛奶"]), ("樱桃", "🍒", [])],
             [("动物内脏", "🫀", ["猪肝", "肥肠"], True), ("啤酒", "🍺", [], True)],
             ("维生素C", ["猕猴桃", "橙子"], "")),
    "liver": ([("西兰花", "🥦", []), ("豆制品", "🫘", ["豆腐"])],
              [("酒", "🍷", ["白酒", "啤酒", "红酒"], True), ("甜点", "🍰", ["蛋糕"], False)],
              ("胆碱", ["鸡蛋", "大豆"], "")),
    "anemia": ([("红肉", "🥩", ["牛肉", "瘦猪肉"]), ("动物血", "🍲", ["鸭血"])],
               [("浓茶", "🍵", ["咖啡"], False)], ("铁", ["红肉", "动物血"], "补铁剂按医嘱服用")),
    "bone": ([("牛奶", "🥛", ["酸奶"]), ("豆腐", "🧈", [])],
             [("碳酸饮料", "🥤", ["可乐"], False)], ("钙与维生素D", ["牛奶", "豆腐", "虾皮"], "每天晒太阳 15 分钟")),
    "weight": ([("蔬菜", "🥗", []), ("鸡胸肉", "🍗", [])],
               [("甜点", "🍰", ["蛋糕", "饼干"], False), ("夜宵", "🍜", ["宵夜"], False)],
               ("优质蛋白", ["鸡蛋", "鱼", "豆制品"], "")),
    "aldh2": ([], [("酒", "🍷", ["白酒", "啤酒", "红酒"], True)], None),
    "mthfr": ([("深绿叶菜", "🥬", ["菠菜", "芦笋"])], [], ("叶酸", ["菠菜", "芦笋", "豆类"], "活性叶酸补充剂可咨询医生")),
    "statin": ([], [("西柚", "🍊", ["葡萄柚"], True)], None),
    "warfarin": ([], [("忽多忽少的绿叶菜", "🥬", ["菠菜"], False)], ("维生素K", ["绿叶菜"], "每天摄入量保持稳定")),
}


@route("POST", "nutrition-plan")
def nutrition_plan(b, user):
    context, request = text_of(b.get("context")), text_of(b.get("request"))
    hits = {k: v for k, v in found(context, request).items() if k in FOOD_RULES}
    no_pills = bool(re.search(r"不想吃药|补剂", context))
    more, less, nutrients, guide = {}, {}, {}, []
    for key, why in hits.items():
        m, l, n = FOOD_RULES[key]
        for name, emoji, aliases in m:
            more.setdefault(name, {"name": name, "emoji": emoji, "reason": f"针对{why}", "aliases": aliases, "avoid": False})
        for name, emoji, aliases, avoid in l:
            less.setdefault(name, {"name": name, "emoji": emoji, "reason": f"针对{why}", "aliases": aliases, "avoid": avoid})
        if n and n[0] not in nutrients:
            note = "你不想额外吃补剂，先从食物里补足" if no_pills else n[2]
            nutrients[n[0]] = {"name": n[0], "reason": f"针对{why}", "foods": n[1], "supplement_note": note}
        guide.append(f"{why}：多吃{'、'.join(x[0] for x in m) or '清淡饮食'}，少吃{'、'.join(x[0] for x in l) or '高油高盐'}。")
    if not hits:
        more = {"蔬菜": {"name": "蔬菜", "emoji": "🥗", "reason": "每天一斤蔬菜打底", "aliases": ["青菜"], "avoid": False},
                "全谷物": {"name": "全谷物", "emoji": "🌾", "reason": "主食换一半粗粮", "aliases": ["糙米", "燕麦"], "avoid": False}}
        less = {"油炸食品": {"name": "油炸食品", "emoji": "🍟", "reason": "少油少盐", "aliases": ["炸鸡"], "avoid": False}}
        guide.append("目前没看到需要特别忌口的情况，保持均衡：一半蔬菜、四分之一蛋白质、四分之一主食。")
    if request.strip():
        guide.append(f"关于你说的「{request.strip()[:30]}」：以上清单已按它和你的情况排好，先从最容易做到的一两条开始。")
    return {"eat_more": list(more.values()), "eat_less": list(less.values()),
            "nutrients": list(nutrients.values()), "guide": guide}


@route("POST", "fitness-plan")
def fitness_plan(b, user):
    context, request, gentle = text_of(b.get("context")), text_of(b.get("request")), b.get("gentle") is True
    hits = found(context, request)
    age = number(r"(\d+)\s*岁", context)
    bmi = number(r"BMI\s*(\d+(?:[.,]\d+)?)", context)
    sbp = number(r"血压\s*(\d{2,3})/", context)
    current = number(r"约每周\s*(\d+)\s*分钟", context)
    steps = number(r"今天步数：(\d+)", context)
    # weekdays named in the request ("固定周一三五练") make it a fixed schedule on those days;
    # "每周三次" is times a week, digits or 一…七
    named = sorted({"一二三四五六日".index(c) + 1 for g in re.findall(r"周([一二三四五六日、和]+)(?![一二三四五六日、和次])", request)
                    for c in g if c in "一二三四五六日"})
    times = re.search(r"每周[^\d一二三四五六七，,]*(\d|[一二三四五六七])\s*次", request)
    times = int(cn_amount(times.group(1))) if times else 0
    # "每次40分钟" / "每次一小时": the main session's length
    per = re.search(r"每次\s*([\d.]+|[一二两三四五六七八九十半]+)\s*个?(分钟|小时|钟头)", request)
    per = int(cn_amount(per.group(1)) * (1 if per.group(2) == "分钟" else 60)) if per else 0
    daily = bool(named) or bool(re.search(r"每天|每日|天天|今天", request))
    goal_loss = bool(re.search(r"减重|减肥|减脂|瘦", request)) or "weight" in hits
    goal_muscle = bool(re.search(r"增肌|力量|塑形", request))
    weekly = 60 if gentle else 250 if goal_loss else 150
    if current:   # step up from what is done now, by at most 90 minutes a week
        weekly = max(min(weekly, current + 90), min(current, 300), 60 if gentle else 90)
    weekly = int(weekly // 10 * 10)
    strength = 0 if gentle else 3 if goal_muscle else 2
    intensity = "easy" if gentle or age >= 65 or sbp >= 160 else "hard" if re.search(r"高强度|HIIT|冲刺", request) else "moderate"
    sport = next((s for s in SPORTS.split("|") if s in request), None)
    main = sport or ("游泳" if "joint" in hits else "散步" if gentle else "快走")
    hour = re.search(r"(\d{1,2})\s*点", request)
    pm = 12 if re.search(r"晚上|下午|傍晚", request) and hour and int(hour.group(1)) < 12 else 0
    time_ = "%02d:00" % (int(hour.group(1)) + pm) if hour else "07:00" if re.search(r"早上|早晨|上午", request) else \
        "19:30" if re.search(r"晚上|下班|傍晚", request) else ""
    days = named or ([1, 2, 3, 4, 5, 6, 7] if daily else [1, 3, 5, 6, 2, 4, 7][:times] if 0 < times < 8
                     else [1, 3, 5, 6] if weekly >= 150 else [2, 4, 6])
    if per:   # the weekly figure follows from the session length the user gave
        weekly = per * len(days)
    sessions = [{"activity": main, "kind": "cardio", "minutes": per or max(10, weekly // len(days)), "intensity": intensity,
                 "weekdays": days, "time": time_}]
    if strength:
        sessions.append({"activity": "力量训练", "kind": "strength", "minutes": 20, "intensity": "moderate",
                         "weekdays": [2, 4, 7][:strength], "time": time_})
    if gentle or age >= 60:
        sessions.append({"activity": "拉伸", "kind": "flex", "minutes": 10, "intensity": "easy", "weekdays": [2, 4, 7], "time": time_})
    rationale = [f"你现在大约每周运动 {int(current)} 分钟，计划定在每周 {weekly} 分钟，逐步加上去。"]
    if bmi:
        rationale.append(f"BMI {fmt(bmi)}，" + ("以有氧为主、配合力量，帮助减脂。" if bmi >= 24 else "保持有氧和力量的搭配。"))
    if sport:
        rationale.append(f"你提到喜欢{sport}，就以它为主。")
    cautions = ["运动中出现胸痛、头晕、明显气短请立即停止。"]
    if sbp >= 140 or "bp" in hits:
        cautions.append(f"血压{f' {int(sbp)} ' if sbp else ''}偏高：避免憋气用力，运动前后测血压。")
    if re.search(r"二甲双胍|胰岛素|降糖|格列", context):
        cautions.append("在控糖或用降糖药：随身带糖果，空腹别做长时间运动。")
    if "joint" in hits:
        cautions.append("关节不适：选游泳、骑车等低冲击运动，避免跳跃。")
    if gentle:
        cautions.append("先咨询医生，确认可以运动后再逐步加量。")
    return {"mode": "daily" if daily else "weekly",
            "title": (f"{'周' + ''.join('一二三四五六日'[d - 1] for d in named) if named else '每日'}{main} {sessions[0]['minutes']} 分钟" if daily else f"每周 {weekly} 分钟 · {main}为主"),
            "weekly_minutes": weekly, "strength_times": strength,
            "daily_steps": 5000 if gentle else int(min(10000, max(7000, steps + 1000)) // 500 * 500),
            "sessions": sessions, "rationale": rationale, "cautions": cautions}


RISKS = [  # name, condition keys, targets, screenings, modifiable, fixed, warnings, modules
    ("心脑血管疾病", ("bp", "lipid", "heart"),
     [("血压", ["收缩压", "血压"], "<135/85", None, 135.0, "mmHg", "bp"),
      ("低密度脂蛋白胆固醇", ["LDL", "LDL-C"], "<3.4", None, 3.4, "mmol/L", "")],
     [("血脂四项", 12, ["血脂", "胆固醇"]), ("颈动脉超声", 24, ["颈动脉"])],
     ["血压", "血脂", "吸烟", "运动量"], ["年龄", "家族史"],
     ["胸痛胸闷超过 15 分钟，或突发口角歪斜、一侧无力，请立即拨打 120。"], ["nutrition", "fitness", "medication"]),
    ("2型糖尿病", ("glucose",),
     [("空腹血糖", ["血糖", "葡萄糖", "GLU"], "3.9-6.1", 3.9, 6.1, "mmol/L", "glucose"),
      ("糖化血红蛋白", ["HbA1c", "糖化"], "<6.0", None, 6.0, "%", "")],
     [("空腹血糖+糖化血红蛋白", 12, ["血糖", "糖化"])], ["体重", "主食结构", "运动量"], ["家族史"],
     ["血糖低于 3.9 或高于 16.7 请尽快处理并就医。"], ["nutrition", "fitness"]),
    ("脂肪肝", ("liver",), [("谷丙转氨酶", ["ALT", "丙氨酸"], "<50", None, 50.0, "U/L", "")],
     [("肝脏超声", 12, ["肝", "超声"])], ["饮酒", "体重"], [], [], ["nutrition", "fitness"]),
    ("高尿酸与痛风", ("uric",), [("尿酸", ["UA"], "<420", None, 420.0, "μmol/L", "")],
     [("肾功能+尿酸", 12, ["尿酸", "肌酐"])], ["饮酒", "高嘌呤饮食"], [], ["关节红肿剧痛请就医。"], ["nutrition"]),
    ("肥胖相关风险", ("weight",), [("体重指数", ["BMI"], "18.5-24", 18.5, 24.0, "kg/m²", "weight")],
     [], ["饮食", "运动量"], [], [], ["nutrition", "fitness"]),
    ("骨质疏松", ("bone",), [], [("骨密度", 24, ["骨密度"])], ["钙与维生素D", "负重运动"], ["年龄", "性别"], [], ["nutrition"]),
]


def source_kind(line):
    return "checkup" if "体检" in line else "gene" if "基因" in line else "family" if "家族" in line else \
        "condition" if re.search(r"现患|慢病|已患", line) else "lifestyle"


@route("POST", "prevention-plan")
def prevention_plan(b, user):
    context, request = text_of(b.get("context")), text_of(b.get("request"))
    hits = found(context, request)
    age, bmi = number(r"(\d+)\s*岁", context), number(r"BMI\s*(\d+(?:[.,]\d+)?)", context)
    if bmi >= 24:
        hits.setdefault("weight", f"BMI {fmt(bmi)}")
    if "女" in context and age >= 50:
        hits.setdefault("bone", f"女性 {int(age)} 岁")
    risks, screenings, guide = [], [], []
    for name, keys, targets, screens, modifiable, fixed, warnings, modules in RISKS:
        lines = list(dict.fromkeys(hits[k] for k in keys if k in hits))
        if not lines:
            continue
        sources = [{"kind": source_kind(l), "label": l} for l in lines]
        kinds = {s["kind"] for s in sources}
        level = "focus" if len(kinds) > 1 or kinds & {"checkup", "condition"} else "watch"
        risks.append({"name": name, "level": level, "summary": f"依据{'；'.join(lines)}，{name}需要{'重点关注' if level == 'focus' else '留意'}。",
                      "sources": sources, "modifiable": modifiable, "fixed": fixed,
                      "metrics": [{"name": n, "aliases": a, "target": t, "low": lo, "high": hi, "unit": u, "log_kind": k}
                                  for n, a, t, lo, hi, u, k in targets],
                      "warnings": warnings, "modules": modules})
        screenings += [{"name": s, "interval_months": 6 if level == "focus" and months == 12 else months,
                        "reason": f"{name}：{lines[0]}", "related_risk": name, "keywords": kw} for s, months, kw in screens]
        guide.append(f"{name}：先管好{modifiable[0]}。")
    if age >= 45:
        screenings.append({"name": "结直肠癌筛查（肠镜或便潜血）", "interval_months": 60, "reason": f"45 岁起建议筛查，你已 {int(age)} 岁",
                           "related_risk": "", "keywords": ["肠镜", "便潜血"]})
    screenings.append({"name": "年度体检", "interval_months": 12, "reason": "建立逐年对比的基线", "related_risk": "",
                       "keywords": ["体检"]})
    if not risks:
        guide.append("目前资料里没有突出的慢病风险，保持每年体检、规律运动和均衡饮食。")
    if request.strip():
        guide.append(f"你关心的「{request.strip()[:30]}」已放进上面的风险和筛查里。")
    return {"risks": risks, "screenings": screenings, "guide": guide}


# ---------------------------------------------------------------- assessment cards

AREAS = [  # key, title, system, icon, checkup words, gene words, profile conditions, lifestyle-driven, actions, monitor
    ("bp", "血压", "心血管", "heart.fill", r"血压|收缩压|舒张压", r"高血压|卒中", {"hypertension", "stroke"}, True,
     ["每天盐不超过 5 克", "每周 150 分钟中等强度运动"], ["家庭血压早晚各测一次"]),
    ("lipid", "血脂", "心血管", "drop.fill", r"胆固醇|甘油三酯|脂蛋白|LDL|HDL|血脂", r"冠心病|血脂", {"dyslipidemia", "chd"}, True,
     ["少吃肥肉和油炸", "多吃燕麦、豆类和深海鱼"], ["3 个月后复查血脂"]),
    ("glucose", "血糖", "内分泌代谢", "drop", r"血糖|葡萄糖|糖化|GLU|HbA1c", r"糖尿病", {"diabetes"}, True,
     ["主食换一半粗粮", "饭后散步 15 分钟"], ["空腹血糖每月一次", "糖化血红蛋白每 3 个月"]),
    ("liver", "肝脏", "消化", "cross.case", r"ALT|AST|GGT|转氨酶|谷丙|谷草|胆红素|脂肪肝", r"脂肪肝", {"fatty_liver"}, True,
     ["戒酒或严格限酒", "减重 5%–10%"], ["3–6 个月复查肝功能"]),
    ("uric", "尿酸", "代谢", "flame", r"尿酸|\bUA\b", r"痛风", {"gout"}, True,
     ["少吃内脏、海鲜和浓汤", "每天喝水 2 升"], ["3 个月复查尿酸"]),
    ("kidney", "肾功能", "泌尿", "drop.fill", r"肌酐|尿素|eGFR|尿蛋白", r"肾", set(), False,
     ["避免自行长期吃止痛药"], ["复查肾功能和尿常规"]),
    ("blood", "血常规", "血液", "heart.circle", r"红细胞|白细胞|血红蛋白|血小板|中性粒|淋巴", r"贫血", set(), False,
     ["找医生看是否需要进一步检查"], ["1 个月后复查血常规"]),
    ("thyroid", "甲状腺", "内分泌", "waveform.path.ecg", r"TSH|FT3|FT4|\bT3\b|\bT4\b|甲状腺", r"甲状腺", {"thyroid"}, False,
     ["内分泌科复诊"], ["复查甲功"]),
    ("weight", "体重", "代谢", "scalemass.fill", r"BMI|体重|腰围", r"肥胖", set(), True,
     ["晚饭七分饱", "每天步数 8000 以上"], ["每周称一次体重"]),
    ("brain", "认知", "神经", "moon.stars", r"(?!)", r"阿尔茨海默|痴呆", set(), True,
     ["规律有氧运动", "控制血压血脂"], ["每年一次认知自评"]),
]
FLAG_ZH = {"high": "偏高", "low": "偏低", "abnormal": "异常", "high-normal": "临界", "normal": "正常"}
PGX_AREA = {"lipid": r"他汀", "bp": r"氯吡格雷|华法林|地平|沙坦|普利|洛尔"}


@route("POST", "assess")
def assess(b, user):
    ctx = dct(b.get("context"))
    checkup, genes, profile = dct(ctx.get("checkup")), dct(ctx.get("gene_signals")), dct(ctx.get("profile"))
    abnormal = [i for i in lst(checkup.get("abnormal")) if isinstance(i, dict)]
    notable = [i for i in lst(checkup.get("normal_notable")) if isinstance(i, dict)]
    diseases = dct(genes.get("diseases"))
    pgx = [{"gene": text_of(v.get("gene")) or drug, "phenotype": text_of(v.get("phenotype")),
            "note": text_of(v.get("note")) if drug in text_of(v.get("note")) else f"{drug}：{text_of(v.get('note'))}", "kind": text_of(v.get("kind")) or None, "drug": drug}
           for drug, v in dct(genes.get("pgx")).items() if isinstance(v, dict)]
    conditions = set(x for x in lst(profile.get("conditions")) if isinstance(x, str))
    avoid = set(x for x in lst(profile.get("avoid")) if isinstance(x, str))
    flags = []
    if dct(profile.get("smoking")).get("status") == "current":
        flags.append("在吸烟")
    if dct(profile.get("alcohol")).get("positive") is True:
        flags.append("饮酒超量")
    bmi = profile.get("bmi") if isinstance(profile.get("bmi"), (int, float)) else 0
    if bmi >= 24:
        flags.append(f"BMI {fmt(bmi)}")
    if not ctx:
        return {"cards": [{"topic": "start", "title": "先建立健康基线", "system": "综合", "priority": "green",
                           "icon": "doc.badge.plus", "quadrant": "暂无数据", "checkup_status": "未检", "gene_status": "无数据",
                           "mech": "还没有体检、基因或问卷数据，评估无从下手。", "now": ["还没有体检、基因或问卷数据"],
                           "gene": [], "act": ["上传最近一次体检报告", "完成健康问卷"], "monitor": [], "": []}]}
    cards, used, order = [], set(), {"red": 0, "amber": 1, "orange": 2, "blue": 3, "green": 4}
    for key, title, system, icon, words, gene_words, conds, lifestyle, acts, monitor in AREAS:
        abn = [i for i in abnormal if id(i) not in used and re.search(words, text_of(i.get("item")), re.I)]
        ok = [i for i in notable if re.search(words, text_of(i.get("item")), re.I)]
        used.update(id(i) for i in abn)
        risk = {n: dct(v) for n, v in diseases.items() if re.search(gene_words, n)}
        has = conds & conditions or (key == "weight" and bmi >= 24)
        if not (abn or ok or risk or has):
            continue
        high = any(v.get("risk") == "high" for v in risk.values())
        raised = [n for n, v in risk.items() if v.get("risk") in ("high", "neutral")]
        priority = ("red" if high else "orange" if lifestyle else "amber") if abn else \
            ("orange" if lifestyle else "amber") if has else "blue" if raised else "green"
        c_status = "异常" if abn else "正常" if ok else "未检"
        g_status = "高风险" if high else "中等" if any(v.get("risk") == "neutral" for v in risk.values()) else \
            "低风险" if risk else "无基因数据" if not diseases else "未提示"
        now = [f"{text_of(i.get('item'))} {text_of(i.get('value'))}{text_of(i.get('unit'))}"
               f"（{FLAG_ZH.get(text_of(i.get('flag')), text_of(i.get('flag')))}，参考 {text_of(i.get('ref')) or '—'}）" for i in abn + ok]
        known = f"已知有{title}方面的问题" if conds & conditions else f"BMI {fmt(bmi)} 偏高" if has else ""
        now += [known] if known else []
        gene = [f"{n}：{text_of(v.get('note')) or text_of(v.get('risk'))}" for n, v in risk.items()]
        mech = "、".join(x for x in [f"体检{len(abn)}项{title}指标异常" if abn else "", f"基因提示{'、'.join(raised)}倾向" if raised else "",
                                      known] if x) or f"{title}指标目前正常"
        act = [a for a in acts if not ("no_pills" in avoid and "药" in a)]
        if "在吸烟" in flags and key in ("bp", "lipid"):
            act.append("戒烟")
        matched = [p for p in pgx if key in PGX_AREA and re.search(PGX_AREA[key], p["drug"])]
        cards.append({"topic": key, "title": f"{title}管理", "system": system, "priority": priority, "icon": icon,
                      "quadrant": f"体检{c_status} × 基因{g_status}", "checkup_status": c_status, "gene_status": g_status,
                      "mech": mech + "。", "now": now, "gene": gene, "act": act, "monitor": monitor,
                      "profile_flags": flags, "": [{k: p[k] for k in ("gene", "phenotype", "note", "kind")} for p in matched]})
    rest = [i for i in abnormal if id(i) not in used]
    if rest:
        cards.append({"topic": "other", "title": "其他异常项", "system": "综合", "priority": "amber", "icon": "exclamationmark.circle",
                      "quadrant": "体检异常", "checkup_status": "异常", "gene_status": "未提示",
                      "mech": "这些指标不属于常见的几类，建议拿报告问医生。", "gene": [], "act": ["带报告找医生复核"], "monitor": ["按医生建议复查"],
                      "now": [f"{text_of(i.get('item'))} {text_of(i.get('value'))}{text_of(i.get('unit'))}" for i in rest], "": []})
    loose = [p for p in pgx if not any(re.search(r, p["drug"]) for r in PGX_AREA.values())]
    if loose:
        cards.append({"topic": "pgx", "title": "用药基因提示", "system": "用药安全", "priority": "blue", "icon": "pills.circle",
                      "quadrant": "基因提示", "checkup_status": "未检", "gene_status": "用药相关",
                      "mech": "基因影响这些药的代谢，用药前告诉医生。", "now": [], "gene": [p["note"] for p in loose],
                      "act": ["就诊开药时出示基因报告"], "monitor": [], "": [{k: p[k] for k in ("gene", "phenotype", "note", "kind")} for p in loose]})
    cards.sort(key=lambda c: order[c["priority"]])
    return {"cards": cards}


# ---------------------------------------------------------------- profile

CATEGORY_TITLES = {"A": "基本", "B": "现患与用药", "C": "家族史", "D": "生活方式", "E": "目标与动机",
                   "F": "可行性偏好", "G": "关联检测", "H": "叙事"}


@route("POST", "profile-refine")
def profile_refine(b, user):
    ctx = dct(b.get("context"))
    fields = [f for f in lst(ctx.get("fields")) if isinstance(f, dict) and text_of(f.get("value")).strip()]
    narrative = [n.strip() for n in lst(ctx.get("narrative")) if isinstance(n, str) and n.strip()]
    lines, keys = ["# 健康档案"], set()
    for cat in sorted({text_of(f.get("category")) for f in fields}):
        lines.append(f"\n## {CATEGORY_TITLES.get(cat, cat or '其他')}")
        for f in fields:
            if text_of(f.get("category")) == cat:
                keys.add(text_of(f.get("key")))
                lines.append(f"- {text_of(f.get('key'))}：{text_of(f.get('value')).strip()}")
    if narrative:
        lines.append("\n## 口述要点")
        lines += [f"- {n[:60]}" for n in narrative[-8:]]
    kept = [l for l in text_of(ctx.get("current_md")).splitlines()
            if l.startswith("- ") and l[2:].split("：")[0] not in keys and l not in lines]
    if kept:
        lines.append("\n## 之前记录")
        lines += kept
    return {"profile_md": "\n".join(lines) if len(lines) > 1 else ""}


# ---------------------------------------------------------------- phone verification

def send_code(b, kind):
    phone = text_of(b.get("phone")).strip()
    if not re.fullmatch(r"1\d{10}", phone):
        raise Fail(400, "请输入 11 位手机号", "INVALID_PHONE")
    if b.get("consent") is not True:
        raise Fail(400, "需要先同意授权", "CONSENT_REQUIRED")
    cid, code = secrets.token_hex(8), "%06d" % secrets.randbelow(10 ** 6)
    with LOCK:
        CHALLENGES[cid] = {"phone": phone, "code": code, "kind": kind, "exp": time.time() + 300}
    say(f"otp {phone} {code}")
    return {"challenge_id": cid, "expires_in": 300, "retry_after": 60, "phone_hint": phone[:3] + "****" + phone[-4:]}


def verify_code(b, kind, user, ttl):
    with LOCK:
        c = CHALLENGES.get(text_of(b.get("challenge_id")))
        if not c or c["kind"] != kind or c["phone"] != text_of(b.get("phone")).strip() or c["exp"] < time.time():
            raise Fail(400, "验证码已过期，请重新获取", "OTP_EXPIRED")
        if c["code"] != text_of(b.get("code")).strip():
            raise Fail(400, "验证码不正确", "OTP_INVALID")
        del CHALLENGES[text_of(b.get("challenge_id"))]
        token = f"{kind}_{secrets.token_urlsafe(18)}"
        GRANTS[token] = {"phone": c["phone"], "kind": kind, "user": user, "exp": time.time() + ttl}
    return token


def grant(b, key, kind, user):
    g = GRANTS.get(text_of(b.get(key)))
    if not g or g["kind"] != kind or g["user"] != user or g["exp"] < time.time():
        raise Fail(403, "授权已过期，请重新验证手机号", "CHECKUP_VERIFICATION_EXPIRED" if kind == "checkup" else "GENE_VERIFICATION_EXPIRED")
    return g


# ---------------------------------------------------------------- checkup source

CITIES = [("北京", "朝阳"), ("上海", "徐汇"), ("广东", "广州"), ("浙江", "杭州"), ("四川", "成都"), ("湖北", "武汉")]
BRANDS = ["安禾", "瑞恒", "康誉", "明和", "泽宁"]
LABS = [  # name, unit, low, high (None = one-sided), decimals
    ("白细胞计数(WBC)", "10^9/L", 3.5, 9.5, 1), ("血红蛋白(Hb)", "g/L", 115, 175, 0), ("血小板计数(PLT)", "10^9/L", 125, 350, 0),
    ("空腹血糖(GLU)", "mmol/L", 3.9, 6.1, 2), ("糖化血红蛋白(HbA1c)", "%", 4.0, 6.0, 1), ("总胆固醇(TC)", "mmol/L", None, 5.2, 2),
    ("甘油三酯(TG)", "mmol/L", None, 1.7, 2), ("低密度脂蛋白胆固醇(LDL-C)", "mmol/L", None, 3.4, 2),
    ("高密度脂蛋白胆固醇(HDL-C)", "mmol/L", 1.04, None, 2), ("丙氨酸氨基转移酶(ALT)", "U/L", 9, 50, 0),
    ("天门冬氨酸氨基转移酶(AST)", "U/L", 15, 40, 0), ("肌酐(Cr)", "μmol/L", 57, 111, 0), ("尿酸(UA)", "μmol/L", 208, 428, 0),
    ("促甲状腺激素(TSH)", "mIU/L", 0.27, 4.2, 2), ("收缩压", "mmHg", 90, 139, 0), ("舒张压", "mmHg", 60, 89, 0),
]


def organizations(phone, name):
    r = seeded("org", phone, name)
    out = []
    for i in range(r.randint(1, 3)):
        province, city = r.choice(CITIES)
        latest = f"{r.randint(2022, 2025)}-{r.randint(1, 12):02d}-{r.randint(1, 28):02d}"
        out.append({"organization_code": "ORG" + digest(phone, name, i)[:8].upper(),
                    "organization_name": f"{city}{r.choice(BRANDS)}健康体检中心", "province": province,
                    "report_count": r.randint(1, 3), "latest_exam_date": latest})
    return out


def reports_of(phone, name, code):
    org = next((o for o in organizations(phone, name) if o["organization_code"] == code), None)
    if org is None:
        raise Fail(404, "没有找到这家机构的报告", "ORGANIZATION_NOT_FOUND")
    year = int(org["latest_exam_date"][:4])
    return [{"sgl_check_id": "SGL" + digest(code, name, i)[:10].upper(), "report_type": "lab" if i % 2 else "physical",
             "title": f"{year - i} 年{'专项检验' if i % 2 else '健康体检'}报告", "organization_name": org["organization_name"],
             "exam_date": org["latest_exam_date"] if i == 0 else f"{year - i}{org['latest_exam_date'][4:]}"}
            for i in range(org["report_count"])]


@route("POST", "checkup-source/otp/send")
def checkup_send(b, user):
    return send_code(b, "checkup")


@route("POST", "checkup-source/otp/verify")
def checkup_verify(b, user):
    return {"checkup_access_token": verify_code(b, "checkup", user, 1800), "expires_in": 1800}


def subject_name(b):
    name = text_of(b.get("subject_name")).strip()
    if not name:
        raise Fail(400, "请填写受检人姓名", "SUBJECT_REQUIRED")
    return name


@route("POST", "checkup-source/discover")
def checkup_discover(b, user):
    g = grant(b, "checkup_access_token", "checkup", user)
    return {"organizations": organizations(g["phone"], subject_name(b))}


@route("POST", "checkup-source/reports")
def checkup_reports(b, user):
    g = grant(b, "checkup_access_token", "checkup", user)
    return {"reports": reports_of(g["phone"], subject_name(b), text_of(b.get("organization_code")))}


@route("POST", "checkup-source/import")
def checkup_import(b, user):
    g = grant(b, "checkup_access_token", "checkup", user)
    name = subject_name(b)
    rep = next((x for x in reports_of(g["phone"], name, text_of(b.get("organization_code")))
                if x["sgl_check_id"] == text_of(b.get("sgl_check_id"))), None)
    if rep is None:
        raise Fail(404, "没有找到这份报告", "REPORT_NOT_FOUND")
    r = seeded("labs", rep["sgl_check_id"], name)
    metrics = []
    for lab, unit, lo, hi, dec in (LABS if rep["report_type"] != "lab" else LABS[:9]):
        a, z = lo if lo is not None else hi * 0.5, hi if hi is not None else lo * 1.8
        v = round(r.uniform(a - (z - a) * 0.25, z + (z - a) * 0.25) if r.random() < 0.3 else r.uniform(a, z), dec)
        value = fmt(v) if dec == 0 else f"{v:.{dec}f}"
        ref = f"<{hi:g}" if lo is None else f">{lo:g}" if hi is None else f"{lo:g}-{hi:g}"
        status = judge(value, ref)
        metrics.append({"name": lab, "value": value, "unit": unit, "reference": ref, "status": status,
                        "note": note_for(status, ref), "sys": system_of(lab)})
    return {"source_id": "ck-" + rep["sgl_check_id"].lower(), "provider": rep["organization_name"],
            "exam_date": rep["exam_date"], "title": rep["title"], "metrics": metrics}


# ---------------------------------------------------------------- gene source

GENES = [  # id, section, gene, group, name, rsid, guidance area, genotypes (normal, mid, high), what it means, advice
    ("apoe", "disease", "APOE", "神经系统", "阿尔茨海默病", "rs429358", "prevention", ("ε3/ε3", "ε3/ε4", "ε4/ε4"),
     "携带 ε4 等位基因会提高晚发型阿尔茨海默病的风险", ["规律有氧运动", "控制血压、血脂和血糖", "保持社交与学习"]),
    ("tcf7l2", "disease", "TCF7L2", "代谢", "2型糖尿病", "rs7903146", "prevention", ("CC", "CT", "TT"),
     "与胰岛素分泌相关的常见风险位点", ["每年查空腹血糖和糖化血红蛋白", "少喝含糖饮料"]),
    ("cdkn2b", "disease", "CDKN2B-AS1", "心血管", "冠心病", "rs1333049", "prevention", ("GG", "CG", "CC"),
     "9p21 区域与冠心病风险相关", ["控制低密度脂蛋白", "不吸烟", "定期测血压"]),
    ("fto", "disease", "FTO", "代谢", "肥胖", "rs9939609", "fitness", ("TT", "AT", "AA"),
     "与食欲和能量平衡相关", ["规律运动可抵消大部分遗传影响", "每天 8000 步以上"]),
    ("cyp2c19", "pgx", "CYP2C19", "抗血小板", "氯吡格雷", "rs4244285", "medication", ("*1/*1", "*1/*2", "*2/*2"),
     "决定氯吡格雷能否转化为活性形式", ["使用氯吡格雷前把基因结果告诉医生"]),
    ("slco1b1", "pgx", "SLCO1B1", "降脂", "辛伐他汀", "rs4149056", "medication", ("TT", "TC", "CC"),
     "影响他汀进入肝脏，与肌肉不良反应相关", ["服用他汀出现肌肉酸痛及时就医"]),
    ("vkorc1", "pgx", "VKORC1", "抗凝", "华法林", "rs9923231", "medication", ("CC", "CT", "TT"),
     "影响对华法林的敏感性", ["华法林按 INR 调整剂量"]),
    ("aldh2", "nutrition", "ALDH2", "酒精代谢", "酒精代谢", "rs671", "nutrition", ("GG", "GA", "AA"),
     "活性低时乙醛堆积，饮酒后脸红，食管癌风险升高", ["尽量不饮酒"]),
    ("mthfr", "nutrition", "MTHFR", "叶酸代谢", "叶酸利用", "rs1801133", "nutrition", ("CC", "CT", "TT"),
     "影响叶酸转为活性形式，与同型半胱氨酸水平相关", ["多吃深绿叶菜", "查一次同型半胱氨酸"]),
    ("lct", "nutrition", "LCT", "乳糖", "乳糖耐受", "rs4988235", "nutrition", ("AA", "AG", "GG"),
     "成年后乳糖酶活性下降，喝奶易腹胀", ["选酸奶或低乳糖奶"]),
    ("actn3", "trait", "ACTN3", "运动", "爆发力与耐力", "rs1815739", "fitness", ("CC", "CT", "TT"),
     "影响快肌纤维，决定更适合爆发型还是耐力型运动", ["耐力型运动为主，配合力量训练"]),
    ("cyp1a2", "trait", "CYP1A2", "咖啡因", "咖啡因代谢", "rs762551", "traits", ("AA", "AC", "CC"),
     "咖啡因代谢慢时，下午喝咖啡更影响睡眠", ["下午 2 点后不喝咖啡"]),
]
SECTIONS = {"disease": ("疾病风险", "heart.text.square", "terracotta"), "pgx": ("用药安全", "pills", "warmOrange"),
            "nutrition": ("营养代谢", "leaf", "sage"), "trait": ("个性特征", "figure.run", "mistBlue")}
WORDS = {"disease": {"high": "风险较高", "mid": "风险中等", "normal": "风险接近一般人群"},
         "pgx": {"high": "：慢代谢，需换药或调整剂量", "mid": "：中间代谢，疗效可能减弱", "normal": "：正常代谢"},
         "other": {"high": "明显受影响", "mid": "部分受影响", "normal": "基本正常"}}
BADGES = {"high": "高风险", "mid": "中风险", "normal": "正常"}
SUBJECT_NAMES = ["王", "李", "张", "刘", "陈", "杨"], ["明", "芳", "静", "伟", "丽", "强", "敏", "磊"]


def subjects_of(phone):
    r = seeded("subjects", phone)
    return [{"owner_id": "own-" + digest(phone, i)[:10], "name": r.choice(SUBJECT_NAMES[0]) + r.choice(SUBJECT_NAMES[1]),
             "": r.choice(["男", "女"]), "identity_hint": f"身份证尾号 {r.randint(1000, 9999)}",
             "completed_report_available": i == 0 or r.random() < 0.5} for i in range(r.randint(1, 3))]


def gene_reports_of(phone, owner):
    subject = next((s for s in subjects_of(phone) if s["owner_id"] == owner), None)
    if subject is None:
        raise Fail(404, "没有找到这位受检人", "SUBJECT_NOT_FOUND")
    r = seeded("reports", owner)
    titles = ["全基因组健康解读报告", "药物基因组检测报告"]
    return subject, [{"report_id": "rep-" + digest(owner, i)[:10], "title": titles[i], "version": f"v{r.randint(2, 4)}.{r.randint(0, 9)}",
                      "released_at": f"{r.randint(2023, 2025)}-{r.randint(1, 12):02d}-{r.randint(1, 28):02d}",
                      "sample_hint": f"唾液样本 · 尾号 {r.randint(100, 999)}"}
                     for i in range(r.randint(1, 2) if subject["completed_report_available"] else 0)]


def findings(owner, report_id, pgx_only=False):
    """The report's gene findings, always the same for the same owner and report."""
    r = seeded("findings", owner, report_id)
    pool = [g for g in GENES if g[1] == "pgx"] if pgx_only else r.sample(GENES, 8)
    out = []
    for fid, section, gene, group, name, rsid, area, types, what, advice in pool:
        level = r.choices(["normal", "mid", "high"], [5, 3, 2])[0]
        sub = name + WORDS.get(section, WORDS["other"])[level]
        if section == "disease" and level == "high":
            sub += f"（RR {1 + r.randint(3, 9) / 10:.1f}）"
        out.append({"id": f"{section}-{fid}", "section": section, "gene": gene, "group": group, "name": name, "rsid": rsid,
                    "area": area, "level": level, "genotype": types[["normal", "mid", "high"].index(level)], "sub": sub,
                    "what": what, "advice": advice})
    return out


def gene_import(owner, rep, subject):
    found_ = findings(owner, rep["report_id"], rep["title"].startswith("药物"))
    sections = []
    for key, (title, icon, tone) in SECTIONS.items():
        items = [{"sourceID": f["id"], "name": f"{f['gene']} · {f['name']}" if key == "pgx" else f["name"], "sub": f["sub"],
                  "level": f["level"], "badge": BADGES[f["level"]], "group": f["group"],
                  "detail": {"level": f["level"], "evidence": "强" if key == "pgx" else "中", "scienceWhat": f["what"],
                             "scienceMeaning": f["sub"], "advice": f["advice"] if f["level"] != "normal" else [],
                             "medicalNote": "结果需结合临床，由医生解读" if f["level"] == "high" else "",
                             "loci": [{"rsid": f["rsid"], "allele": f["genotype"][-1], "yourType": f["genotype"],
                                       "note": f["what"], "flagged": f["level"] != "normal"}]}}
                 for f in found_ if f["section"] == key]
        if items:
            sections.append({"key": key, "title": title, "subtitle": f"{len(items)} 项", "icon": icon, "tone": tone, "items": items})
    tones = {"high": "terracotta", "mid": "warmOrange", "normal": "sage"}
    cards = [{"gene": f["gene"], "domain": f["name"] if f["section"] == "pgx" else f["group"], "detail": f["sub"],
              "tone": tones[f["level"]], "category": f["section"] if f["section"] in ("disease", "pgx") else "trait"} for f in found_]
    risk = {"high": "high", "mid": "neutral", "normal": "low"}
    signals = {"diseases": {f["name"]: {"risk": risk[f["level"]], "gene": f["gene"], "note": f["sub"]} for f in found_ if f["section"] == "disease"},
               "pgx": {f["name"]: {"gene": f["gene"], "phenotype": {"high": "慢代谢", "mid": "中间代谢", "normal": "正常代谢"}[f["level"]],
                                   "note": f["sub"], "kind": "ok" if f["level"] == "normal" else "warn"} for f in found_ if f["section"] == "pgx"},
               "traits": [{"name": f["name"], "gene": f["gene"], "value": f["sub"]} for f in found_ if f["section"] in ("nutrition", "trait")]}
    for f in found_:
        if f["gene"] in ("APOE", "ALDH2"):
            signals[f["gene"].lower()] = {"genotype": f["genotype"], "level": f["level"], "note": f["sub"]}
    report = {"meta": {"name": subject["name"], "sex": subject[""], "ref": "GRCh38", "date": rep["released_at"],
                       "sampleId": rep["sample_hint"], "seq": "WGS ≈30×"},
              "highlights": [{"sourceID": f["id"], "name": f["name"], "badge": BADGES[f["level"]], "level": f["level"],
                              "sectionKey": f["section"]} for f in found_ if f["level"] != "normal"],
              "sections": sections}
    evidence = f"{owner}/{rep['report_id']}@{rep['version']}#" + digest(json.dumps(report, ensure_ascii=False, sort_keys=True))[:16]
    return {"report": report, "gene_cards": cards, "gene_signals_json": json.dumps(signals, ensure_ascii=False), "count": len(cards),
            "limitations": ["检测只覆盖常见位点，不能排除其他致病变异", "风险等级是人群统计结果，不等于诊断",
                            f"样本：{rep['sample_hint']}，发布于 {rep['released_at']}"],
            "source": {"owner_id": owner, "report_id": rep["report_id"], "title": rep["title"], "version": rep["version"],
                       "released_at": rep["released_at"], "evidence": evidence, "signature": sign(evidence)}}


@route("POST", "gene-source/")
def gene_send(b, user):
    return send_code(b, "gene")


@route("POST", "gene-source/otp/verify")
def gene_verify(b, user):
    return {"gene_access_token": verify_code(b, "gene", user, 600), "expires_in": 600}


@route("POST", "gene-source/subjects")
def gene_subjects(b, user):
    return {"subjects": subjects_of(grant(b, "gene_access_token", "gene", user)["phone"])}


@route("POST", "gene-source/reports")
def gene_reports(b, user):
    g = grant(b, "gene_access_token", "gene", user)
    return {"reports": gene_reports_of(g["phone"], text_of(b.get("owner_id")))[1]}


@route("POST", "gene-source/import")
def gene_source_import(b, user):
    g = grant(b, "gene_access_token", "gene", user)
    owner = text_of(b.get("owner_id"))
    subject, reps = gene_reports_of(g["phone"], owner)
    rep = next((x for x in reps if x["report_id"] == text_of(b.get("report_id"))), None)
    if rep is None:
        raise Fail(404, "没有找到这份报告", "REPORT_NOT_FOUND")
    return gene_import(owner, rep, subject)


@route("GET", "gene-source/guidance/config")
def guidance_config(b, user):
    return dict(GUIDANCE)


AREA_TITLES = {"prevention": "疾病预防", "nutrition": "营养指导", "medication": "个人药箱", "fitness": "科学健身", "traits": "个性特征"}
FACT_AREAS = {"prevention": r"体检|血压|血脂|血糖|家族", "nutrition": r"饮食|吃|喝|酒|体重", "medication": r"药",
              "fitness": r"运动|步|跑|走|健身", "traits": r"睡|咖啡|作息"}


@route("POST", "gene-source/guidance")
def guidance(b, user):
    sources = [s for s in lst(b.get("sources")) if isinstance(s, dict)]
    facts = [f for f in lst(dct(b.get("context")).get("facts")) if isinstance(f, dict)]
    if not sources:
        raise Fail(400, "没有可依据的基因报告", "NO_SOURCES")
    bad = next((s for s in sources if not hmac.compare_digest(sign(text_of(s.get("evidence"))), text_of(s.get("signature")))), None)
    items = {a: [] for a in AREA_TITLES}
    for s in sources:
        for f in findings(text_of(s.get("owner_id")), text_of(s.get("report_id")), text_of(s.get("title")).startswith("药物")):
            if f["level"] == "normal" and f["area"] != "traits":
                continue
            same = next((i for i in items[f["area"]] if i["id"] == f["id"]), None)
            if same:   # the same finding in another report: one item, both reports as evidence
                same["evidence_ids"].insert(0, f"{text_of(s.get('report_id'))}/{f['id']}")
                continue
            cited = [text_of(x.get("id")) for x in facts if re.search(FACT_AREAS[f["area"]], text_of(x.get("text")))][:3]
            items[f["area"]].append({"id": f["id"], "title": f"{f['gene']} · {f['name']}", "why": f"{f['sub']}。{f['what']}。",
                                     "actions": f["advice"], "caution": "结果需结合临床，由医生解读" if f["level"] == "high" else "",
                                     "foods": [{"name": n, "reason": f["name"]} for n in
                                               {"aldh2": ["绿茶"], "mthfr": ["菠菜", "芦笋"], "lct": ["酸奶"]}.get(f["id"].split("-")[1], [])],
                                     "evidence_ids": [f"{text_of(s.get('report_id'))}/{f['id']}"] + cited, "level": f["level"]})
    for x in facts:
        if x.get("kind") == "checkup" and re.search(r"报告状态：(high|low|watch)", text_of(x.get("text"))):
            items["prevention"].append({"id": text_of(x.get("id")), "title": text_of(x.get("text")).split("；")[0],
                                        "why": "体检里这一项不在参考范围。", "actions": ["按医生建议复查"], "foods": [], "caution": "",
                                        "evidence_ids": [text_of(x.get("id"))], "level": "mid"})
    request_hash = digest(json.dumps(b, ensure_ascii=False, sort_keys=True))

    def events():
        if bad is not None:
            yield {"type": "error", "error": "报告来源签名不符，请重新导入报告。", "code": "INVALID_SOURCE"}
            return
        done, cited, ranked = [], set(), []
        for area, title in AREA_TITLES.items():
            its = sorted(items[area], key=lambda i: i["level"] != "high")
            if not its:
                continue
            cited.update(e for i in its for e in i["evidence_ids"])
            done.append({"key": area, "title": title, "summary": f"{len(its)} 条建议，" + "、".join(i["title"] for i in its[:2]),
                         "items": [{k: v for k, v in i.items() if k != "level"} for i in its]})
            ranked += [{"section_key": area, "item_id": i["id"], "priority": {"high": "high", "mid": "medium"}.get(i["level"], "low")}
                       for i in its]
            last = area == next(a for a in reversed(AREA_TITLES) if items[a])
            yield {"type": "complete" if last else "section", "guidance": {
                "summary": f"依据 {len(sources)} 份报告和 {len(facts)} 条健康资料，共 {sum(len(s['items']) for s in done)} 条建议。",
                "sections": done, "generated_at": now_iso(), "fingerprint": request_hash, **GUIDANCE,
                "status": "complete" if last else "partial", "context_facts": [x for x in facts if text_of(x.get("id")) in cited],
                "failed_sections": [], "highlights": sorted(ranked, key=lambda h: ["high", "medium", "low"].index(h["priority"]))[:5]}}
            time.sleep(0.05)
        if not done:
            yield {"type": "complete", "guidance": {"summary": "报告里没有需要特别调整的项目，保持现在的习惯。", "sections": [],
                                                    "generated_at": now_iso(), "fingerprint": request_hash, **GUIDANCE,
                                                    "status": "complete", "context_facts": [], "failed_sections": [], "highlights": []}}
    return events()


# ---------------------------------------------------------------- main

def main():
    global KEY
    ap = argparse.ArgumentParser(description="Stand-in for the app's server (HTTPS on 127.0.0.1).")
    ap.add_argument("--certdir", required=True, help="folder with cert.pem and key.pem")
    ap.add_argument("--port", type=int, default=0, help="0 or absent: any free port")
    a = ap.parse_args()
    cert, key = os.path.join(a.certdir, "cert.pem"), os.path.join(a.certdir, "key.pem")
    with open(key, "rb") as f:
        KEY = hashlib.sha256(b"stand-in\0" + f.read()).digest()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    httpd = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    httpd.daemon_threads = True
    # The handshake runs in each request's thread, so a slow client doesn't hold up the others.
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    say(f"port {httpd.server_address[1]}")
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
